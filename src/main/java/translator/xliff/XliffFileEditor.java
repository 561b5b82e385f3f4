/*
 * Modal dialog that gathers one project's input and, on a valid OK, stores it in the XliffFile
 * passed in. The constructor builds only the rows its mode needs: file rows and a format combo for
 * modes 0, 4 and 5, a text area filled from the clipboard for mode 3, and an image beside a text
 * area for mode 2. The browse buttons and selectSourceFile fill the fields and guess the format
 * from the extension. approve checks the fields, updates shared AppPreferences defaults, calls
 * setContent and only then sets cancelled to false.
 */
package translator.xliff;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import translator.AppPreferences;
import translator.FormatChooser;
import translator.LanguageCodes;
import translator.MainView;
import translator.ui.UITools;

/*
 * Project configuration dialog. Modes: 0 document or folder, 2 paper document (an image and the
 * text typed from it), 3 copied text, 4 alignment of two documents, 5 a document through
 * LibreOffice.
 */
public class XliffFileEditor extends JDialog {

    /** False only after OK with valid choices; then the XliffFile holds them. */
    public boolean cancelled = true;
    /**
     * Written only by approve, through setContent.
     */
    private final XliffFile xfile;
    /**
     * Fixed for the dialog's life; it decides which rows exist and what approve checks.
     */
    private final int mode;
    /**
     * Holds a document or folder in modes 0, 4 and 5 and the image path in mode 2.
     */
    private final JTextField sourceField = new JTextField(40);
    /**
     * Shown only in mode 4, but approve reads it in every mode and passes it on.
     */
    private final JTextField targetField = new JTextField(40);
    /**
     * Its choice is stored only for modes 0, 4 and 5; modes 2 and 3 store FormatChooser.TEXT.
     */
    private final JComboBox<String> formatCombo = new JComboBox<>(FormatChooser.FORMATS);
    private final JTextArea textArea = new JTextArea(12, 50);
    private final JLabel imageLabel = new JLabel();
    private final JButton okButton;
    private final JButton cancelButton;

    public XliffFileEditor(MainView owner, XliffFile file, int mode, boolean isNew, String title) {
        // Modal, so showing the dialog blocks the caller until it is disposed.
        super(owner, title, true);
        this.xfile = file;
        this.mode = mode;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        JPanel fields = new JPanel(new GridLayout(0, 1, 4, 4));
        // Languages from the project's attributes, else the preference defaults; a null code shows
        // as an empty side of the label.
        String sl = file.getAttribute("source-language") != null ? file.getAttribute("source-language") : AppPreferences.fileSLang;
        String tl = file.getAttribute("target-language") != null ? file.getAttribute("target-language") : AppPreferences.fileTLang;
        fields.add(new JLabel((sl == null ? "" : LanguageCodes.getName(sl)) + " > " + (tl == null ? "" : LanguageCodes.getName(tl))));
        JPanel center = new JPanel(new BorderLayout(4, 4));
        center.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        center.add(fields, BorderLayout.NORTH);

        if(mode == 0 || mode == 4 || mode == 5) {
            // Only mode 0 lets the chooser pick folders.
            fields.add(fileRow(text("SOURCE DOCUMENT"), sourceField, mode == 0));
            if(mode == 4) {
                fields.add(fileRow(text("TARGET DOCUMENT"), targetField, false));
            }
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
            row.add(new JLabel(text("FORMAT")));
            row.add(formatCombo);
            fields.add(row);
            // Mode 5 locks the format to OFFICE; the disabled combo also makes selectSourceFile
            // leave it alone.
            if(mode == 5) {
                formatCombo.setSelectedItem(FormatChooser.OFFICE);
                formatCombo.setEnabled(false);
            } else if(AppPreferences.format != null) {
                formatCombo.setSelectedItem(AppPreferences.format);
            }
        } else if(mode == 3) {
            try {
                // getData throws when the clipboard holds no string, which is caught below.
                textArea.setText((String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
            } catch(Exception ex) {
                // no text on the clipboard: the area starts empty
                textArea.setText("");
            }
            center.add(new JScrollPane(textArea), BorderLayout.CENTER);
        } else if(mode == 2) {
            // In mode 2 the source field holds the image path; selectSourceFile also shows the
            // image.
            fields.add(fileRow(text("IMAGE"), sourceField, false));
            JPanel both = new JPanel(new GridLayout(1, 2, 4, 4));
            JScrollPane imagePane = new JScrollPane(imageLabel);
            imagePane.setPreferredSize(new Dimension(400, 300));
            both.add(imagePane);
            both.add(new JScrollPane(textArea));
            center.add(both, BorderLayout.CENTER);
        }
        if(!isNew) {
            sourceField.setText(file.getSourceFile() == null ? "" : file.getSourceFile().getPath());
            targetField.setText(file.getTargetFile() == null ? "" : file.getTargetFile().getPath());
            // For a project being edited, its stored text replaces what the clipboard put in the
            // area.
            if(file.getText() != null) {
                textArea.setText(file.getText());
            }
        }

        okButton = new JButton(text("OK"));
        okButton.setName("ProjectOK");
        okButton.addActionListener(e -> approve());
        cancelButton = new JButton(text("CANCEL"));
        cancelButton.setName("ProjectCancel");
        // Cancel leaves the XliffFile untouched.
        cancelButton.addActionListener(e -> cancelled = true);
        UITools.layoutDialog(this, center, okButton, cancelButton);
        pack();
    }

    private static String text(String key) {
        // The bundle is looked up on each call in the user's locale.
        return ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(key);
    }

    private JPanel fileRow(String label, JTextField field, boolean folders) {
        JPanel row = new JPanel(new BorderLayout(4, 4));
        row.add(new JLabel(label), BorderLayout.WEST);
        row.add(field, BorderLayout.CENTER);
        JButton browse = new JButton(text("BROWSE"));
        browse.addActionListener(e -> {
            JFileChooser ch = new JFileChooser();
            ch.setFileSelectionMode(folders ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.FILES_ONLY);
            // Starts in the remembered folder only when that path is an existing directory.
            File dir = new File(AppPreferences.sourceFilesDirectory == null ? "" : AppPreferences.sourceFilesDirectory);
            if(dir.isDirectory()) {
                ch.setCurrentDirectory(dir);
            }
            if(ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                // The source field goes through selectSourceFile so that format and image follow;
                // the target field only gets the path.
                if(field == sourceField) {
                    selectSourceFile(ch.getSelectedFile(), null);
                } else {
                    field.setText(ch.getSelectedFile().getPath());
                }
            }
        });
        row.add(browse, BorderLayout.EAST);
        return row;
    }

    /**
     * Puts a document (or the paper document's image) in the dialog, with its format when one is
     * given, or the format its extension calls for.
     */
    public void selectSourceFile(File f, String format) {
        sourceField.setText(f.getPath());
        // The extension keeps its dot: "report.docx" passes ".docx". A folder or a name without a
        // dot leaves the format null and the combo unchanged.
        if(format == null && f.isFile()) {
            String n = f.getName();
            int dot = n.lastIndexOf('.');
            format = dot == -1 ? null : FormatChooser.getFormatType(FormatChooser.getDataTypeForExtension(n.substring(dot)));
        }
        if(format != null && formatCombo.isEnabled()) {
            formatCombo.setSelectedItem(format);
        }
        if(mode == 2) {
            ImageIcon icon = new ImageIcon(f.getPath());
            // Images wider than 800 are scaled to 800 wide and a height of -1 keeps the ratio:
            // 1600x1200 becomes 800x600.
            if(icon.getIconWidth() > 800) {
                icon = new ImageIcon(icon.getImage().getScaledInstance(800, -1, Image.SCALE_SMOOTH));
            }
            imageLabel.setIcon(icon);
        }
    }

    /**
     * OK: checks the choices, stores them in the XliffFile and closes; a wrong choice is reported
     * and the dialog stays open.
     */
    private void approve() {
        // Blank fields become null; the others are trimmed before the File is made.
        File src = sourceField.getText().isBlank() ? null : new File(sourceField.getText().trim());
        File trg = targetField.getText().isBlank() ? null : new File(targetField.getText().trim());
        String error = null;
        // Every mode but 3 needs an existing source, file or folder; mode 4 also needs the target
        // to be a file.
        if(mode != 3 && (src == null || !src.exists())) {
            error = text("NO SUCH FILE") + " " + sourceField.getText();
        } else if(mode == 4 && (trg == null || !trg.isFile())) {
            error = text("NO SUCH FILE") + " " + targetField.getText();
        } else if((mode == 2 || mode == 3) && textArea.getText().isBlank()) {
            error = text("THE TEXT IS EMPTY");
        }
        if(error != null) {
            // Only the first failed check is reported, and the dialog stays open for a correction.
            JOptionPane.showMessageDialog(this, error);
            return;
        }
        String format = (String)formatCombo.getSelectedItem();
        // Mode 5's fixed format is not remembered, so it does not override the next default.
        if(mode == 0 || mode == 4) {
            AppPreferences.format = format;
        }
        if(src != null) {
            // Remembers the chosen folder itself, or the folder of the chosen file, for the next
            // browse.
            AppPreferences.sourceFilesDirectory = src.isDirectory() ? src.getPath() : src.getParent();
        }
        // In mode 2 the source path becomes the image file and the source is null; text is kept
        // only for modes 2 and 3, which are stored as TEXT.
        xfile.setContent(mode, mode == 2 ? null : src, trg, mode == 2 ? src : null, (mode == 2 || mode == 3) ? textArea.getText() : null, (mode == 2 || mode == 3) ? FormatChooser.TEXT : format);
        // Set only after setContent, so cancelled false always means the XliffFile holds the new
        // choices.
        cancelled = false;
        dispose();
    }
}
