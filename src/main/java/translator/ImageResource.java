package translator;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * An image shown in its own tab, for example a scanned page or a picture of the product being
 * translated. Zooming scales it by a quarter per step.
 */
public class ImageResource extends DefaultResource {

    private final String name;
    private final File file;
    private MainView topui;
    private BufferedImage image;
    private JLabel label;
    private double scale = 1.0;

    public ImageResource(String name, File file) {
        this.name = name;
        this.file = file;
    }

    @Override
    public void setMainView(MainView topui) {
        this.topui = topui;
        label = new JLabel();
        try {
            image = ImageIO.read(file);
            // ImageIO.read returns null when no reader accepts the file; that goes down the same
            // error path.
            if (image == null) {
                throw new IOException("Not an image: " + file.getPath());
            }
            label.setIcon(new ImageIcon(image));
        } catch (IOException ex) {
            Logger.getLogger(ImageResource.class.getName()).log(Level.SEVERE, file.getPath(), ex);
            // On failure the tab shows the error text instead of an image, and it is still added
            // below.
            label.setText(ex.getMessage());
        }
        topui.getTabView().addTab(this, name, new JScrollPane(label));
    }

    /**
     * An image holds no text, so a segment finds nothing in it; the image stays as it is.
     */
    @Override
    public void search(String key, String rep) {
    }

    @Override
    public void closeResource() {
        removeTab(topui, name);
    }

    @Override
    public void minusResource() {
        // Dividing and multiplying by 1.25 undo each other, so a minus step after a plus step
        // returns to the same scale. There is no limit either way.
        zoom(scale / 1.25);
    }

    @Override
    public void plusResource() {
        zoom(scale * 1.25);
    }

    private void zoom(double s) {
        // Nothing to scale when the image failed to load.
        if (image == null) {
            return;
        }
        scale = s;
        // getScaledInstance rejects a size of 0, so each side is kept at 1 pixel or more. For
        // example, 800 px at scale 0.8 gives 640.
        int w = Math.max(1, (int) (image.getWidth() * scale));
        int h = Math.max(1, (int) (image.getHeight() * scale));
        // Each zoom scales the original image, so repeated steps do not compound the smoothing.
        label.setIcon(new ImageIcon(image.getScaledInstance(w, h, Image.SCALE_SMOOTH)));
    }
}
