package translator.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * A panel that paints a tiled background image or a grid over its background color. The
 * dashboard and the AI tab are built on it.
 */
public class GridPanel extends JPanel 
{
	/**
	 * Distance in pixels between two grid lines.
	 */
	private static final int GRID_STEP = 16;
	private BufferedImage image;
	private boolean transparent;
	private boolean grid;
	
	/**
	 * A transparent panel paints its image half see-through, so the background color tints it.
	 */
	public void setTransparent(boolean transparent)
	{
		this.transparent = transparent;
		repaint();
	}
	
	/**
	 * The image is read at once and tiled over the whole panel. A URL that holds no readable
	 * image is refused with an IOException and the previous image stays.
	 */
	public void setImage(URL url) throws IOException
	{
		image = readImage(url);
		repaint();
	}
	
	/**
	 * Reads an image; a URL that holds no readable image gives an IOException.
	 */
	public static BufferedImage readImage(URL url) throws IOException
	{
		BufferedImage im = ImageIO.read(url);
		if (im == null)
			throw new IOException("Not an image: " + url);
		return im;
	}
	
	/**
	 * Tiles the image over the area from (0, 0) to (width, height).
	 */
	public static void tile(Graphics2D g2, BufferedImage im, int width, int height)
	{
		// Anchored at (0, 0) with the image's size, so the tiles start at the panel's corner and
		// repeat every image width and height.
		g2.setPaint(new TexturePaint(im, new Rectangle(0, 0, im.getWidth(), im.getHeight())));
		g2.fillRect(0, 0, width, height);
	}
	
	/**
	 * The grid is drawn in a darker shade of the background color, above the image if there is
	 * one.
	 */
	public void setGrid(boolean grid)
	{
		this.grid = grid;
		repaint();
	}
	
	/**
	 * Each RGB channel is multiplied by factor, which is kept between 0 and 1; the alpha stays.
	 * For example darker(new Color(200, 100, 50), 0.8) is (160, 80, 40).
	 */
	public static Color darker(Color color, double factor)
	{
		// A factor above 1 leaves the color as it is and a negative one gives black; the casts
		// truncate, so 255 * 0.9 gives 229.
		double f = Math.max(0, Math.min(1, factor));
		return new Color((int)(color.getRed()*f), (int)(color.getGreen()*f), (int)(color.getBlue()*f), color.getAlpha());
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		// fills the background color when the panel is opaque
		super.paintComponent(g);
		// A copy, so the composite and paint set here do not reach the border and children painted
		// after it; disposed in finally.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			if (image != null)
			{
				if (transparent)
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
				tile(g2, image, getWidth(), getHeight());
			}
			if (grid)
			{
				// Resets the half see-through composite of the image, so grid lines are always
				// drawn solid.
				g2.setComposite(AlphaComposite.SrcOver);
				// For example a background of (240, 240, 240) gives lines of (216, 216, 216).
				g2.setColor(darker(getBackground(), 0.9));
				// Starting at GRID_STEP draws no line on the left and top edges; a panel 50 pixels
				// wide gets lines at 16, 32 and 48.
				for (int x = GRID_STEP; x < getWidth(); x += GRID_STEP)
					g2.drawLine(x, 0, x, getHeight());
				for (int y = GRID_STEP; y < getHeight(); y += GRID_STEP)
					g2.drawLine(0, y, getWidth(), y);
			}
		} finally {
			g2.dispose();
		}
	}
}
