package translator;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * A glossary tab: a tab-separated text file (source term, target term, further columns ignored)
 * or a folder of such files, merged. A search lists the entries whose source term occurs in the
 * segment as a whole word, ignoring case.
 */
public class GlossaryResource extends DefaultResource {

    private final String name;
    private final File file;
    private final List<String[]> entries = new ArrayList<>();
    /**
     * The target terms of the entries the last search found.
     */
    private final Set<String> targetSet = new LinkedHashSet<>();
    private MainView topui;
    private DefaultTableModel model;
    private JTable table;

    public GlossaryResource(String name, File file) {
        this.name = name;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads the glossary file, or every file of the glossary folder in name order. Empty lines,
     * lines starting with "#" and lines without a tab are skipped.
     */
    void load() throws IOException {
        entries.clear();
        // Subfolders are ignored. listFiles returns null when the folder cannot be read.
        File[] files = file.isDirectory() ? file.listFiles(File::isFile) : new File[] {file};
        if (files == null) {
            throw new IOException(file.getPath());
        }
        // Files are merged in path order. Duplicate terms are all kept and all listed.
        Arrays.sort(files);
        for (File f : files) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                // A byte order mark is removed from any line, not only the first.
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                String[] cols = line.split("\t");
                // split drops trailing empty strings, so "term\t" has one column and is skipped:
                // an entry needs a non-empty target.
                if (line.startsWith("#") || cols.length < 2 || cols[0].trim().isEmpty()) {
                    continue;
                }
                entries.add(new String[] {cols[0].trim(), cols[1].trim()});
            }
        }
    }

    @Override
    public void setMainView(MainView topui) {
        this.topui = topui;
        try {
            load();
        } catch (IOException ex) {
            // A failed read is only logged. The tab still opens, holding the entries read before
            // the failure.
            Logger.getLogger(GlossaryResource.class.getName()).log(Level.SEVERE, file.getPath(), ex);
        }
        // The column headers are the project's languages at the moment the tab opens.
        model = new DefaultTableModel(new Object[] {AppPreferences.fileSLang, AppPreferences.fileTLang}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table = new JTable(model);
        table.setName(name);
        topui.getTabView().addTab(this, name, new JScrollPane(table));
    }

    @Override
    public void search(String key, String rep) {
        targetSet.clear();
        // Every search starts from an empty table and an empty target set.
        model.setRowCount(0);
        // Locale.ROOT keeps lowercasing independent of the default locale (the Turkish dotless i,
        // for example).
        String segment = key.toLowerCase(Locale.ROOT);
        for (String[] e : entries) {
            if (containsWord(segment, e[0].toLowerCase(Locale.ROOT))) {
                model.addRow(e);
                // The linked set keeps first-found order and drops repeated target terms.
                targetSet.add(e[1]);
            }
        }
    }

    /**
     * True when the term occurs in the text with no letter or digit right before or after it
     * (ideographs count as boundaries, since those scripts do not separate words).
     */
    static boolean containsWord(String text, String term) {
        // Every occurrence is tried. In "concat cat", "cat" at 3 fails because a letter comes
        // before it, and "cat" at 7 matches.
        for (int i = text.indexOf(term); i != -1; i = text.indexOf(term, i + 1)) {
            int end = i + term.length();
            if ((i == 0 || isBoundary(text.charAt(i - 1))) && (end == text.length() || isBoundary(text.charAt(end)))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBoundary(char c) {
        // For "東京" in "東京都", the following ideograph counts as a boundary, so the term matches.
        return !Character.isLetterOrDigit(c) || Character.isIdeographic(c);
    }

    public Set<String> getTargetSet() {
        return targetSet;
    }

    @Override
    public void closeResource() {
        removeTab(topui, name);
    }

    @Override
    public void minusResource() {
        setFontSize(-1);
    }

    @Override
    public void plusResource() {
        setFontSize(1);
    }

    private void setFontSize(int step) {
        Font font = table.getFont();
        // The size never drops below 6 points.
        font = font.deriveFont(Math.max(6f, font.getSize2D() + step));
        table.setFont(font);
        // Row height follows the font, plus 2 pixels.
        table.setRowHeight(table.getFontMetrics(font).getHeight() + 2);
    }
}
