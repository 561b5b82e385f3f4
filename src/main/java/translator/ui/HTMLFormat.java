package translator.ui;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import translator.AppPreferences;

/**
 * The style sheet of the match board's HTML: Swing's default HTML rules plus one class per kind
 * of match, colored from Colors, e.g. {@code <td class="mt">} for a machine translation.
 */
public class HTMLFormat 
{
	private static StyleSheet defaults;
	private static StyleSheet styles;
	
	/**
	 * Rebuilds the style sheet from the current Colors values and the target font preferences.
	 * Called again after the colors or fonts change.
	 */
	public static synchronized void setStyles()
	{
		// The mask drops the alpha byte, so 0xFF336699 gives "#336699".
		String foreground = "#" + String.format("%06x", AppPreferences.foreground & 0xFFFFFF);
		StringBuilder css = new StringBuilder();
		// Quoted, so a font name with spaces stays one family.
		css.append("body { font-family: '").append(AppPreferences.tfontname).append("'; font-size: ")
			.append(AppPreferences.tfontsize).append("pt; color: ").append(foreground).append("; }\n");
		rule(css, "resources", Colors.colorResourcesHTML);
		rule(css, "fuzzy", Colors.colorFuzzyMatch);
		rule(css, "mt", Colors.colorMTHTML);
		rule(css, "ai", Colors.colorAIHTML);
		rule(css, "project", Colors.colorProjectHTML);
		rule(css, "origin", Colors.colorMemoryHTML);
		rule(css, "exact", Colors.colorMemoryExactMatchHTML);
		rule(css, "context", Colors.colorMemoryContextMatchHTML);
		rule(css, "glossary", Colors.colorGlossaryHTML);
		rule(css, "tr", Colors.colorTRHTML);
		rule(css, "dst", Colors.colorDSTHTML);
		rule(css, "proz", Colors.colorProZ);
		rule(css, "proz2", Colors.colorProZ2);
		rule(css, "review", Colors.reviewColorHTML);
		rule(css, "approved", Colors.approvedColorHTML);
		rule(css, "rejected", Colors.rejectedColorHTML);
		css.append(".highlight { background-color: ").append(Colors.highlightColorHTML).append("; }\n");
		css.append(".add { color: ").append(Colors.trackingAddColorHTML).append("; text-decoration: underline; }\n");
		css.append(".delete { color: ").append(Colors.trackingDeleteColorHTML).append("; text-decoration: line-through; }\n");
		// A fresh sheet each time, assigned to styles only when complete; a sheet handed out
		// earlier stays as it was.
		StyleSheet sheet = new StyleSheet();
		sheet.addStyleSheet(getDefaults());
		sheet.addRule(css.toString());
		styles = sheet;
	}
	
	/**
	 * The current style sheet, built on first use.
	 */
	public static synchronized StyleSheet getStyleSheet()
	{
		// Built under the class lock, so two first callers do not both build it.
		if (styles == null)
			setStyles();
		return styles;
	}
	
	/**
	 * Swing's own default HTML rules, taken once, on first use: the editor kits' shared sheet is
	 * still Swing's then, since no sheet of this class existed to be installed in its place.
	 */
	private static StyleSheet getDefaults()
	{
		if (defaults == null)
			defaults = new HTMLEditorKit().getStyleSheet();
		return defaults;
	}
	
	private static void rule(StringBuilder css, String name, String color)
	{
		// For example rule(css, "mt", "#0000ff") appends ".mt { color: #0000ff; }".
		css.append('.').append(name).append(" { color: ").append(color).append("; }\n");
	}
}
