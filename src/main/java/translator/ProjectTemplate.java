package translator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

/**
 * A project template: the preferences of a project (its services, memories, glossaries,
 * resources and options) kept in an XML file in the format of Preferences.exportNode. The values
 * pass through the "template" child of the program's preference node, which is dropped again
 * once the file is written or read.
 */
public class ProjectTemplate {

    /**
     * Preferences a template never holds: the recent lists belong to the program, and the
     * service keys stay out of files that may be passed on.
     */
    private static final Set<String> EXCLUDED = new HashSet<>(Arrays.asList(
            "projects", "recentTemplates", "chatGPTAPIKey", "claudeGPTAPIKey", "geminiGPTAPIKey"));
    private final File file;
    private Preferences node;
    private String project;
    /**
     * True once project holds the value from the node or the file, so the file is read for it at
     * most once.
     */
    private boolean projectRead;

    public ProjectTemplate(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public File getTemplateFile() {
        return file;
    }

    /**
     * An empty node that the caller fills before setCTPreferences adds the rest.
     */
    public Preferences createTemplateNode() {
        try {
            node = freshNode();
        } catch (BackingStoreException ex) {
            throw new IllegalStateException(ex);
        }
        return node;
    }

    private static Preferences freshNode() throws BackingStoreException {
        Preferences parent = AppPreferences.getPreferences();
        // A template child left from an earlier save or read is dropped, so none of its keys reach
        // the new file.
        if (parent.nodeExists("template")) {
            parent.node("template").removeNode();
        }
        return parent.node("template");
    }

    /**
     * Copies every preference the node does not hold yet into it.
     */
    public void setCTPreferences() {
        try {
            for (Field f : AppPreferences.preferenceFields()) {
                String n = f.getName();
                Object v = f.get(null);
                // Keys the caller already put win over the current preferences; excluded names and
                // null fields stay out.
                if (EXCLUDED.contains(n) || node.get(n, null) != null || v == null) {
                    continue;
                }
                String s = v.toString();
                // Longer values are left out, as put throws IllegalArgumentException above
                // MAX_VALUE_LENGTH (8192 characters).
                if (s.length() <= Preferences.MAX_VALUE_LENGTH) {
                    node.put(n, s);
                }
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
        project = node.get("currentProject", null);
        projectRead = true;
    }

    /**
     * Writes the node to the template file; false (and logged) when it cannot.
     */
    public boolean saveTemplate() {
        try (OutputStream out = new FileOutputStream(file)) {
            node.exportNode(out);
            // Dropped once written, so the file is the only copy of the template.
            node.removeNode();
            return true;
        } catch (IOException | BackingStoreException ex) {
            Logger.getLogger(ProjectTemplate.class.getName()).log(Level.SEVERE, file.getPath(), ex);
            return false;
        }
    }

    /**
     * Reads the template file into a fresh node; null (and logged) when the file cannot be read
     * or holds no template values.
     */
    private Preferences importNode() {
        try (InputStream in = new FileInputStream(file)) {
            Preferences n = freshNode();
            // Values land in the nodes named in the file; a file exported from the template child
            // fills n, any other leaves it empty.
            Preferences.importPreferences(in);
            if (n.keys().length == 0) {
                n.removeNode();
                return null;
            }
            return n;
        } catch (IOException | InvalidPreferencesFormatException | BackingStoreException ex) {
            Logger.getLogger(ProjectTemplate.class.getName()).log(Level.WARNING, file.getPath(), ex);
            return null;
        }
    }

    /**
     * Sets the preferences from the template file; false when it cannot be read.
     */
    public boolean loadTemplate() {
        Preferences n = importNode();
        if (n == null) {
            return false;
        }
        // The same names kept out of saved templates are passed to load.
        AppPreferences.load(n, EXCLUDED);
        // Set before takeProject so a later getProject does not read the file again.
        projectRead = true;
        takeProject(n);
        return true;
    }

    /**
     * The project that was current when the template was saved, or null.
     */
    public String getProject() {
        if (!projectRead) {
            // Set first, so a file that cannot be read is tried only once and the project stays
            // null.
            projectRead = true;
            Preferences n = importNode();
            if (n != null) {
                takeProject(n);
            }
        }
        return project;
    }

    /**
     * Takes the project from a node read from the file, then drops that scratch node (one that
     * cannot be dropped is only logged).
     */
    private void takeProject(Preferences n) {
        project = n.get("currentProject", null);
        try {
            n.removeNode();
        } catch (BackingStoreException ex) {
            Logger.getLogger(ProjectTemplate.class.getName()).log(Level.WARNING, file.getPath(), ex);
        }
    }
}
