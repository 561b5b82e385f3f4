package translator;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import translator.xliff.XLIFF;

/*
 * Opens projects: bilingual files, TMX memories and project folders
 */
public class ProjectView {

    private final MainView topui;
    private final Project project = new Project();
    /** The project opened last (at start, the last session's): currentTUNumber is its unit. */
    private String opened = AppPreferences.currentProject;

    public ProjectView(MainView topui) {
        this.topui = topui;
    }

    /**
     * The current project; its XLIFF is null while none is open.
     */
    public Project getProject() {
        return project;
    }

    /**
     * Asks for a file (kind 1: an external bilingual file, 2: a project or TMX) or, with folder, a
     * project folder, and opens it.
     */
    public void openProject(int kind, boolean folder) {
        // Any kind but 1 is handled as kind 2.
        String title = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(kind == 1 ? "TRANSLATE EXTERNAL PROJECT" : "OPEN");
        String[] exts = kind == 1 ? new String[] { "xlf", "xliff", "sdlxliff", "mqxliff", "mxliff", "txlf" } : new String[] { "xlf", "tmx" };
        // With no saved directory the path is empty, which is no directory, so the chooser keeps
        // its default folder.
        File start = new File(AppPreferences.projectDirectory == null ? "" : AppPreferences.projectDirectory);
        File chosen;
        if(!AppPreferences.isJavaFXReady()) {
            JFileChooser ch = new JFileChooser();
            ch.setDialogTitle(title);
            ch.setFileSelectionMode(folder ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
            if(!folder) {
                ch.setFileFilter(new FileNameExtensionFilter(String.join(", ", exts), exts));
            }
            if(start.isDirectory()) {
                ch.setCurrentDirectory(start);
            }
            chosen = ch.showOpenDialog(topui) == JFileChooser.APPROVE_OPTION ? ch.getSelectedFile() : null;
        } else {
            // One-element array so the lambda can hand back the chosen file.
            File[] result = new File[1];
            CountDownLatch latch = new CountDownLatch(1);
            // JavaFX choosers must run on the FX thread; this thread waits on the latch for the
            // choice.
            Platform.runLater(() -> {
                try {
                    if(folder) {
                        DirectoryChooser ch = new DirectoryChooser();
                        ch.setTitle(title);
                        if(start.isDirectory()) {
                            ch.setInitialDirectory(start);
                        }
                        result[0] = ch.showDialog(null);
                    } else {
                        FileChooser ch = new FileChooser();
                        ch.setTitle(title);
                        String[] patterns = new String[exts.length];
                        for(int i = 0; i < exts.length; i++) {
                            patterns[i] = "*." + exts[i];
                        }
                        ch.getExtensionFilters().add(new FileChooser.ExtensionFilter(String.join(", ", exts), patterns));
                        if(start.isDirectory()) {
                            ch.setInitialDirectory(start);
                        }
                        result[0] = ch.showOpenDialog(null);
                    }
                } finally {
                    // Counted down in finally, so an exception in the chooser cannot leave await
                    // blocked.
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch(InterruptedException ex) {
                // Keeps the interrupt flag and opens nothing.
                Thread.currentThread().interrupt();
                return;
            }
            chosen = result[0];
        }
        if(chosen != null) {
            // A chosen folder is remembered itself; for a file, its parent folder.
            AppPreferences.projectDirectory = chosen.isDirectory() ? chosen.getPath() : chosen.getParent();
            // The running translation and the dashboard are closed before the new project loads.
            topui.getWorkflowView().getWorkflowManager().endTranslation();
            DashboardView dashboard = topui.getTabView().getDashboard();
            if(dashboard != null) {
                dashboard.closeDashboard();
            }
            prepareProject(chosen.getPath());
        }
    }

    /**
     * Opens a bilingual file, a TMX or a project folder: makes it the current project, first in
     * the recent list, loads the prepared resources and shows the editor at the unit
     * currentTUNumber (the first unit for a project other than the one opened last).
     */
    public void prepareProject(String path) {
        XLIFF xliff;
        try {
            xliff = XLIFF.load(new File(path));
        } catch(IOException ex) {
            JOptionPane.showMessageDialog(topui, ex.getMessage());
            return;
        }
        // Refused before any state changes, so the current project stays as it was.
        if(xliff.getUnits().isEmpty()) {
            JOptionPane.showMessageDialog(topui, path + " " + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO TRANSLATION UNITS"));
            return;
        }
        // Picking a recent project makes it current before it opens; the unit number then still
        // belongs to the project opened last, unless that project's template was just loaded.
        if(!path.equals(opened) && !topui.getResourceLoader().isCurrentTemplate(path)) {
            AppPreferences.currentTUNumber = "0";
        }
        opened = path;
        project.setXLIFF(xliff);
        AppPreferences.currentProject = path;
        List last = topui.getResourceLoader().getLastProjects();
        // Moves the path to the front without a duplicate.
        last.remove(path);
        last.add(0, path);
        StringBuilder sb = new StringBuilder();
        for(Object o : last) {
            String p = o.toString();
            // The '|' is not counted: with 8000 characters kept, a 191-character path still fits
            // and the string reaches 8192; a path that does not fit is skipped.
            if(sb.length() + p.length() < Preferences.MAX_VALUE_LENGTH) {
                sb.append(p).append('|');
            }
        }
        AppPreferences.projects = sb.toString();
        topui.getResourceLoader().finishLoadingResources();
        int index;
        try {
            // A missing or non-numeric unit number means the first unit.
            index = Integer.parseInt(AppPreferences.currentTUNumber == null ? "0" : AppPreferences.currentTUNumber.trim());
        } catch(NumberFormatException ex) {
            index = 0;
        }
        // Clamped to the units there are: 250 with 100 units gives 99, -3 gives 0; the empty check
        // above keeps size - 1 at 0 or more.
        index = Math.max(0, Math.min(index, xliff.getUnits().size() - 1));
        WorkflowManager manager = topui.getWorkflowView().getWorkflowManager();
        // The workflow is set on the file before the manager starts on it.
        xliff.setWorkflow(manager);
        manager.start(xliff, index);
    }
}
