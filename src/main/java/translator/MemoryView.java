package translator;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.application.Platform;
import javafx.stage.FileChooser;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import java.awt.GridLayout;
import translator.database.DatabaseView;
import translator.tmx.Memory;

/**
 * The memories of the session: the TMX memories chosen on the dashboard and the Total Recall
 * memory of the chosen database tables. search puts their matches on the match board.
 */
public class MemoryView {

    private final MainView topui;
    private final List<Memory> memories = new ArrayList<>();
    private Memory totalRecall;

    public MemoryView(MainView topui) {
        this.topui = topui;
    }

    public Memory createSegmentsMemory(boolean readOnly) {
        Memory m = new Memory();
        m.setMainView(topui);
        m.setReadOnly(readOnly);
        return m;
    }

    /**
     * A memory searching the given Total Recall tables (none yet when null).
     */
    public Memory createTotalRecallMemory(List tables) {
        Memory m = new Memory();
        m.setMainView(topui);
        // null becomes an empty list, so the memory starts with no tables.
        m.setDatabaseTableNames(tables == null ? new ArrayList() : tables);
        return m;
    }

    public void setTotalRecallMemory(Memory m) {
        totalRecall = m;
    }

    /**
     * Loads the memories of the session; one that cannot be read is reported and left out.
     */
    public void setMemories(Collection<Memory> set) {
        // The old list is dropped first; a memory that fails to load is missing from the new one,
        // and each failure opens its own message.
        memories.clear();
        for(Memory m : set) {
            try {
                m.load();
                memories.add(m);
            } catch(IOException ex) {
                JOptionPane.showMessageDialog(topui, m.getPath() + ": " + ex.getMessage());
            }
        }
    }

    /**
     * Puts the matches of every loaded memory and of the Total Recall memory on the match board,
     * best first. A memory that fails is logged and skipped.
     */
    public void search(String source) {
        // A copy, so adding Total Recall leaves the session's list unchanged.
        List<Memory> list = new ArrayList<>(memories);
        if(totalRecall != null) {
            list.add(totalRecall);
        }
        List<Memory.Match> found = new ArrayList<>();
        for(Memory m : list) {
            try {
                found.addAll(m.search(source));
            } catch(IOException ex) {
                Logger.getLogger(MemoryView.class.getName()).log(Level.WARNING, m.getPath(), ex);
            }
        }
        // Highest score first. List.sort is stable, so matches with equal scores keep the order of
        // the memories. The board is not cleared here; new matches join the ones already shown.
        found.sort(Comparator.comparingInt((Memory.Match x) -> -x.score));
        MatchBoard mb = topui.getMatchBoard();
        for(Memory.Match x : found) {
            mb.addMemoryMatch(x.source, x.target, x.score, x.origin);
        }
    }

    /**
     * Options for a memory added on the dashboard; null when cancelled.
     */
    public Memory setMemoryDefaultOptions() {
        Memory m = createSegmentsMemory(false);
        return showOptions(m, false) ? m : null;
    }

    public void setTotalRecallMemoryDefaultOptions(Memory m) {
        showOptions(m, true);
    }

    /**
     * The minimum score (kept as the default of new memories) and, for Total Recall, whether a
     * TMX import merges into an existing table. False when cancelled.
     */
    private boolean showOptions(Memory m, boolean totalRecall) {
        // SpinnerNumberModel throws IllegalArgumentException when the memory's minimum score is
        // outside 0-100.
        JSpinner score = new JSpinner(new SpinnerNumberModel(m.getMinScore(), 0, 100, 1));
        JCheckBox merge = new JCheckBox(getString("MERGE IMPORTED MEMORIES"), topui.getDatabaseView().mergeTRMemories);
        JPanel panel = new JPanel(new GridLayout(0, 1));
        panel.add(new JLabel(getString("MINIMUM MATCH")));
        panel.add(score);
        if(totalRecall) {
            panel.add(merge);
        }
        String title = totalRecall ? getString("TOTAL RECALL OPTIONS") : getString("MEMORY OPTIONS");
        if(JOptionPane.showConfirmDialog(topui, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return false;
        }
        m.setMinScore((Integer)score.getValue());
        // The last value chosen also becomes the default for new memories.
        AppPreferences.memoryMinScore = m.getMinScore();
        if(totalRecall) {
            topui.getDatabaseView().mergeTRMemories = merge.isSelected();
        }
        return true;
    }

    /**
     * Asks where to save a new empty memory, writes it and adds it to the dashboard.
     */
    public void newSegmentsMemory(boolean readOnly) {
        chooseFile(true, getString("NEW TRANSLATION MEMORY"), f -> createNewMemory(f, readOnly));
    }

    /**
     * Writes an empty TMX (".tmx" is added to the name if missing) in the project's languages and
     * adds it to the dashboard, or to the loader's list when no dashboard is open. An existing
     * file is not overwritten. Returns the memory, or null.
     */
    Memory createNewMemory(File file, boolean readOnly) {
        // The check ignores case: "terms.TMX" is kept as is, while "terms" becomes "terms.tmx".
        if(!file.getName().toLowerCase().endsWith(".tmx")) {
            file = new File(file.getPath() + ".tmx");
        }
        // Checked after the extension is added, so "terms" is refused when "terms.tmx" exists.
        if(file.exists()) {
            JOptionPane.showMessageDialog(topui, getString("FILE EXISTS") + ": " + file.getPath());
            return null;
        }
        // The memory stays writable until the empty file is saved; readOnly is applied only
        // afterwards.
        Memory m = createSegmentsMemory(false);
        m.setPath(file.getPath());
        m.setLanguages(AppPreferences.fileSLang, AppPreferences.fileTLang);
        try {
            m.save();
        } catch(IOException ex) {
            JOptionPane.showMessageDialog(topui, ex.getMessage());
            return null;
        }
        m.setReadOnly(readOnly);
        DashboardView dashboard = topui.getTabView().getDashboard();
        if(dashboard != null) {
            dashboard.addNewMemory(m);
        } else {
            topui.getResourceLoader().addSegmentMemory(file.getPath());
        }
        return m;
    }

    /**
     * Mode 2: imports a chosen TMX into a Total Recall table: a new one named by the user, or,
     * when merging, one chosen from the existing tables.
     */
    public void memoryOpen(int mode, boolean merge) {
        chooseFile(false, getString("IMPORT TMX MEMORY"), f -> importToTotalRecall(f, merge));
    }

    void importToTotalRecall(File file, boolean merge) {
        DatabaseView db = topui.getDatabaseView();
        List names = db.getTableNames();
        String table;
        // Merging falls back to a new table when there is no table to merge into.
        boolean newTable = !merge || names == null || names.isEmpty();
        if(newTable) {
            String name = file.getName();
            // The suggested name stops at the first dot: "legal.en-fr.tmx" gives "legal".
            table = JOptionPane.showInputDialog(topui, getString("TABLE NAME:"), name.contains(".") ? name.substring(0, name.indexOf('.')) : name);
        } else {
            table = (String)JOptionPane.showInputDialog(topui, getString("CHOOSE A TABLE"), getString("IMPORT TMX MEMORY"), JOptionPane.QUESTION_MESSAGE, null, names.toArray(), names.get(0));
        }
        // Cancel or a blank name stops the import. The name is stored trimmed.
        if(table == null || table.trim().length() == 0) {
            return;
        }
        importTMX(file, table.trim(), newTable);
    }

    /**
     * Loads the TMX and copies it into the table in the background, then reports the count and
     * lists the tables again on the dashboard.
     */
    void importTMX(File file, String table, boolean newTable) {
        new SwingWorker<Integer, Void>() {
            // Loading and the database import run off the event thread; done() then runs on it.
            @Override protected Integer doInBackground() throws IOException, SQLException {
                Memory m = new Memory();
                m.setPath(file.getPath());
                m.load();
                return topui.getDatabaseView().importMemory(m, table, newTable);
            }

            @Override protected void done() {
                try {
                    // get() does not block here, because done() runs after the task ends. A
                    // failure comes wrapped in ExecutionException.
                    int n = get();
                    topui.getDatabaseView().refreshDashboard();
                    JOptionPane.showMessageDialog(topui, n + " " + getString("UNITS IMPORTED") + ": " + table);
                } catch(InterruptedException | ExecutionException ex) {
                    // Shows the IOException or SQLException thrown by doInBackground rather than
                    // its wrapper.
                    Throwable t = ex.getCause() != null ? ex.getCause() : ex;
                    JOptionPane.showMessageDialog(topui, file.getName() + ": " + t.getMessage());
                }
            }
        }.execute();
    }

    /**
     * A TMX file chooser (save or open): JavaFX on its thread when the toolkit runs, Swing
     * otherwise. The chosen file is handed to the action on the Swing event thread.
     */
    private void chooseFile(boolean save, String title, Consumer<File> action) {
        File dir = new File(AppPreferences.memoryDirectory);
        if(AppPreferences.isJavaFXReady()) {
            // JavaFX choosers must be built and shown on the JavaFX thread. Their blocking wait
            // happens there, not on the Swing thread, and the result is passed back with
            // invokeLater. Cancel does nothing.
            Platform.runLater(new Runnable() {
                @Override public void run() {
                    try {
                        FileChooser chooser = new FileChooser();
                        chooser.setTitle(title);
                        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("TMX", "*.tmx"));
                        // A folder that no longer exists is not set, so the chooser opens in its
                        // default folder.
                        if(dir.isDirectory()) {
                            chooser.setInitialDirectory(dir);
                        }
                        File file = save ? chooser.showSaveDialog(null) : chooser.showOpenDialog(null);
                        if(file != null) {
                            SwingUtilities.invokeLater(() -> chosen(file, action));
                        }
                    } catch(Exception ex) {
                        final String s = ex.getMessage();
                        // The message is shown on the Swing thread, like everything else that
                        // touches topui.
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(topui, s));
                    }
                }
            });
        } else {
            JFileChooser chooser = new JFileChooser(dir);
            chooser.setDialogTitle(title);
            chooser.setFileFilter(new FileNameExtensionFilter("TMX", "tmx"));
            int r = save ? chooser.showSaveDialog(topui) : chooser.showOpenDialog(topui);
            if(r == JFileChooser.APPROVE_OPTION) {
                chosen(chooser.getSelectedFile(), action);
            }
        }
    }

    private void chosen(File file, Consumer<File> action) {
        // The folder is remembered for the next chooser. A bare file name has no parent and leaves
        // the preference unchanged.
        if(file.getParent() != null) {
            AppPreferences.memoryDirectory = file.getParent();
        }
        action.accept(file);
    }

    private static String getString(String key) {
        return ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(key);
    }
}
