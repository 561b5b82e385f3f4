package translator;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.swing.JViewport;

import translator.ui.GridPanel;

/**
 * A viewport that tiles a background image behind its (transparent) view. The image stays in
 * place while the view scrolls.
 */
public class ScrollPaneWatermark extends JViewport 
{
	private BufferedImage texture;
	
	public ScrollPaneWatermark()
	{
		// blitting would scroll the painted image along with the view
		setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
	}
	
	/**
	 * Reads the image to tile; an unreadable URL is refused with an IOException and the previous
	 * image stays.
	 */
	public void setBackgroundTexture(URL url) throws IOException
	{
		texture = GridPanel.readImage(url);
		repaint();
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		// The super call paints the plain background first. The texture shows only through a view
		// that is not opaque.
		super.paintComponent(g);
		if (texture != null)
		{
			// A copy of the graphics keeps tile's changes from reaching later painting.
			Graphics2D g2 = (Graphics2D) g.create();
			// The tiling uses the viewport's size, not the view's, which keeps the image fixed.
			GridPanel.tile(g2, texture, getWidth(), getHeight());
			g2.dispose();
		}
	}
}
