package translator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import translator.ui.UITools;

/**
 * Modal dialog that describes a resource: its fields come from a form file (one "key=Label" a
 * line, "#" starts a comment) and OK writes them as the resource's info file (".res", plain
 * "key=value" lines). Type 9 is a glossary, 0 a web resource and 1 an image; new glossary infos
 * go to the package's infos/glossaries folder, the others to infos/resources.
 */
public class NewResource extends JDialog {

    public boolean approve = false;
    /**
     * The info file written when the dialog was approved; set beforehand when an existing info
     * file is edited.
     */
    public String infoPath;
    private final int type;
    private final Map<String, JTextField> fields = new LinkedHashMap<>();
    private final Map<String, String> labels = new LinkedHashMap<>();

    public NewResource(MainView topui, String title, String formPath, int type) {
        super(topui, title, true);
        this.type = type;
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.fill = GridBagConstraints.HORIZONTAL;
        try {
            for (String line : Files.readAllLines(new File(formPath).toPath(), StandardCharsets.UTF_8)) {
                int i = line.indexOf('=');
                // Skips comment lines (after trimming), lines without "=", and lines starting with
                // "=". "name=Name" gives key "name" and label "Name".
                if (line.trim().startsWith("#") || i <= 0) {
                    continue;
                }
                final String key = line.substring(0, i).trim();
                String label = line.substring(i + 1).trim();
                JTextField field = new JTextField(30);
                field.setName(key);
                fields.put(key, field);
                labels.put(key, label);
                // gridy starts as RELATIVE (-1), so the first field lands on row 0.
                c.gridy++;
                c.gridx = 0;
                c.weightx = 0;
                form.add(new JLabel(label), c);
                c.gridx = 1;
                c.weightx = 1;
                form.add(field, c);
                // A path field gets a button that picks the file or folder.
                if (key.equals("path")) {
                    JButton browse = new JButton("...");
                    browse.addActionListener(e -> browse(field));
                    c.gridx = 2;
                    c.weightx = 0;
                    form.add(browse, c);
                }
            }
        } catch (IOException ex) {
            // With an unreadable form the dialog still opens with no fields, and OK then writes
            // nothing.
            Logger.getLogger(NewResource.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(topui, formPath + "\n" + ex.getMessage());
        }

        ResourceBundle bundle = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());
        JButton ok = new JButton(bundle.getString("OK"));
        ok.setName("ResourceOK");
        ok.addActionListener(e -> approveInfo());
        JButton cancel = new JButton(bundle.getString("CANCEL"));
        cancel.setName("ResourceCancel");
        UITools.layoutDialog(this, form, ok, cancel);
        pack();
    }

    /**
     * Fills in the glossary file (or folder) and, when no name is given yet, a name made from it:
     * "/terms/Legal.txt" gives "Legal".
     */
    public void chooseGlossary(String path) {
        setField("path", path);
        JTextField name = fields.get("name");
        if (name != null && name.getText().trim().isEmpty()) {
            String n = new File(path).getName();
            int i = n.lastIndexOf('.');
            // A name whose only dot is the first character, like ".terms", is kept whole.
            name.setText(i > 0 ? n.substring(0, i) : n);
        }
    }

    /**
     * Fills the fields from an existing info file, which OK then rewrites.
     */
    public void setInfo(String path) throws IOException {
        for (Map.Entry<String, String> e : readInfo(new File(path)).entrySet()) {
            setField(e.getKey(), e.getValue());
        }
        // Set only after reading succeeded. A failed read leaves infoPath unchanged, though some
        // fields may already be filled.
        infoPath = path;
    }

    private void setField(String key, String value) {
        JTextField field = fields.get(key);
        if (field != null) {
            field.setText(value);
        }
    }

    private void browse(JTextField field) {
        JFileChooser ch = new JFileChooser(field.getText());
        // Only a glossary may be a folder; the other types pick files.
        if (type == 9) {
            ch.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        }
        if (ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            field.setText(ch.getSelectedFile().getPath());
        }
    }

    /**
     * Every field must be filled in. The info file is then written and the dialog closed.
     */
    private void approveInfo() {
        ResourceBundle bundle = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());
        Map<String, String> info = new LinkedHashMap<>();
        for (Map.Entry<String, JTextField> e : fields.entrySet()) {
            // Newlines become spaces because each value must fit on one line of the info file.
            String v = e.getValue().getText().replace('\n', ' ').trim();
            if (v.isEmpty()) {
                JOptionPane.showMessageDialog(this, bundle.getString("PLEASE FILL IN:") + " " + labels.get(e.getKey()));
                return;
            }
            info.put(e.getKey(), v);
        }
        if (info.isEmpty()) {
            return; // the form could not be read
        }
        // Added after the fields, so it replaces any form field named "type". The mapping is 9
        // glossary, 0 web, and any other type image.
        info.put("type", type == 9 ? "glossary" : type == 0 ? "web" : "image");
        try {
            File file;
            if (infoPath != null) {
                file = new File(infoPath);
            } else {
                // packagePath is joined directly, so it must end with a separator.
                File dir = new File(AppPreferences.packagePath + "infos" + AppPreferences.fs + (type == 9 ? "glossaries" : "resources"));
                // A new info file needs a form with a "name" field. The characters \ / : * ? " < >
                // | and "." become "_", so "A/B.v2" gives "A_B_v2".
                String base = info.get("name").replaceAll("[\\\\/:*?\"<>|.]", "_");
                file = new File(dir, base + ".res");
                // An existing file is never overwritten; a number is added instead: "Legal.res",
                // then "Legal 2.res", then "Legal 3.res".
                for (int k = 2; file.exists(); k++) {
                    file = new File(dir, base + " " + k + ".res");
                }
            }
            writeInfo(file, info);
            // The path actually written, read by the caller after the modal dialog returns.
            infoPath = file.getPath();
            approve = true;
            dispose();
        } catch (IOException ex) {
            Logger.getLogger(NewResource.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, ex.getMessage());
        }
    }

    /**
     * Reads an info file: "key=value" lines, split at the first "=".
     */
    public static Map<String, String> readInfo(File file) throws IOException {
        Map<String, String> info = new LinkedHashMap<>();
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            int i = line.indexOf('=');
            // Only a "#" in the first column marks a comment here, unlike the form reader, which
            // trims first. A line starting with "=" is skipped, and a repeated key keeps its last
            // value.
            if (i > 0 && !line.startsWith("#")) {
                info.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
        }
        return info;
    }

    static void writeInfo(File file, Map<String, String> info) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : info.entrySet()) {
            // Nothing is escaped. A value may contain "=", since readers split at the first one,
            // but a key must not, and no value may hold a newline.
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        // Creates the infos folder when missing. getAbsoluteFile gives a bare file name a parent.
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        // Files.write truncates an existing file, which is how an edited info file is rewritten.
        Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
