/*
 * Holds app-wide colors as static fields: Swing Color objects for the search bar, the selected tab
 * and icons, and "#rrggbb" strings for HTML output. Values taken from preferences are read once,
 * when the class first loads, or for icons on the first getIconsColor call, so later preference
 * changes don't reach them.
 */
package translator.ui;

import java.awt.Color;

import translator.AppPreferences;

public class Colors 
{
	public static boolean termBorderBright;
	public static Color colorSearchBar = new Color(AppPreferences.searchBarBackground);
	public static Color colorSelectedTab = new Color(AppPreferences.searchBarBackground);
	private static Color iconsColor;
	public static String colorResourcesHTML = "#515A5A";
	public static String colorFuzzyMatch = "#D35400";
	public static String colorMTHTML = "#117A65";
	public static String colorAIHTML = "#0074CC";
	public static String colorProjectHTML = "#515A5A";
	public static String colorMemoryHTML = "#515A5A";
	public static String colorMemoryExactMatchHTML = "#515A5A";
	public static String colorMemoryContextMatchHTML = "#515A5A";
	public static String colorGlossaryHTML = "#515A5A";
	public static String colorTRHTML = "#515A5A";
	public static String colorDSTHTML = "#515A5A";
	public static String colorProZ = "#515A5A";
	public static String colorProZ2 = "#D85D00";
	
	/**
	 * Integer.toHexString of an ARGB int with a full alpha byte gives eight digits, and
	 * substring(2) drops the alpha pair, so 0xFFAABBCC becomes "ffaabbcc" and then "#aabbcc".
	 */
	public static String reviewColorHTML = "#" + Integer.toHexString(AppPreferences.reviewColor).substring(2);
	public static String approvedColorHTML = "green";
	public static String rejectedColorHTML = "red";
	public static String highlightColorHTML = "#" + Integer.toHexString(AppPreferences.highlightColor).substring(2);
	public static String trackingAddColorHTML = "#" + Integer.toHexString(AppPreferences.trackingAddColor).substring(2);
	public static String trackingDeleteColorHTML = "#" + Integer.toHexString(AppPreferences.trackingDeleteColor).substring(2);
	
	public static Color getIconsColor()
	{
		if (iconsColor == null)
		{
			iconsColor = new Color(AppPreferences.iconsColor);
		}
		
		return iconsColor;
	}
}
