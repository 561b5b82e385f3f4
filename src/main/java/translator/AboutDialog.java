package translator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/*
 * Help > About
 */
public class AboutDialog extends JDialog {

    /**
     * Shows the program's and the runtime's versions and the package folder. It also installs
     * updates dropped on the dashboard: an update archive is unpacked into the package folder, a
     * jar is copied there; the caller then exits.
     */
    private final MainView topui;

    /**
     * super() must be the first statement, so the title is looked up before the bundle below is
     * read.
     */
    public AboutDialog(MainView topui) {
        super(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ABOUT"), true);
        this.topui = topui;
        ResourceBundle bundle = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());
        // The JavaFX line appears only when a JavaFX runtime has set this property.
        String fx = System.getProperty("javafx.runtime.version");
        JLabel text = new JLabel("<html><h2>Translator</h2>"
                + "Java " + System.getProperty("java.version")
                + (fx != null ? "<br>JavaFX " + fx : "")
                + "<br>" + AppPreferences.packagePath
                + "<br><br>" + bundle.getString("DROP AN UPDATE ON THE DASHBOARD TO INSTALL IT.") + "</html>");
        text.setBorder(BorderFactory.createEmptyBorder(16, 24, 16, 24));
        JButton close = new JButton(bundle.getString("CLOSE"));
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        getContentPane().add(text, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    private static Path packageDir() {
        return Paths.get(AppPreferences.packagePath).toAbsolutePath().normalize();
    }

    /**
     * Unpacks the archive into the package folder, replacing files of the same name; a message
     * tells when it fails.
     */
    public void installZip(File file) {
        Path dir = packageDir();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                // Entry names are relative paths, so the archive's folder layout is rebuilt under
                // the package folder.
                Path out = dir.resolve(e.getName());
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // An archive may list a file before its folder's entry, or without one, so
                    // parent folders are made first.
                    Files.createDirectories(out.getParent());
                    // Files.copy reads the ZipInputStream only to the end of the current entry;
                    // getNextEntry then moves on to the next one.
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException ex) {
            // Unpacking stops at the failing entry; files written before it stay replaced.
            fail(ex);
        }
    }

    /**
     * Copies the jar into the package folder; a message tells when it fails.
     */
    public void installJar(File file) {
        Path dir = packageDir();
        try {
            // The package folder may not exist yet.
            Files.createDirectories(dir);
            // The jar keeps its own file name, so a jar of that name already in the folder is
            // overwritten.
            Files.copy(file.toPath(), dir.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            fail(ex);
        }
    }

    private void fail(IOException ex) {
        // The full stack trace goes to the log; the user sees only the message, under this
        // dialog's title.
        Logger.getLogger(AboutDialog.class.getName()).log(Level.SEVERE, null, ex);
        JOptionPane.showMessageDialog(topui, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
    }
}
