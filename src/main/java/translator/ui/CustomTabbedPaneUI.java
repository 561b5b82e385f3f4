package translator.ui;

import java.awt.Graphics;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Flat tabs: the selected tab is filled with Colors.colorSelectedTab, the others with the tab
 * pane's background.
 */
public class CustomTabbedPaneUI extends BasicTabbedPaneUI 
{
	@Override
	protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected)
	{
		// Unselected tabs take their own background, which follows the pane's unless set per tab.
		g.setColor(isSelected ? Colors.colorSelectedTab : tabPane.getBackgroundAt(tabIndex));
		// A plain rectangle, with no gradient or rounded edge, makes the tabs flat.
		g.fillRect(x, y, w, h);
	}
	
	/**
	 * A see-through tab pane paints no content area, so the panel behind it (the dashboard's
	 * light or dark colour) shows.
	 */
	@Override
	protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex)
	{
		if (tabPane.isOpaque())
			super.paintContentBorder(g, tabPlacement, selectedIndex);
	}
}
