package translator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import translator.tmx.Memory;

/**
 * Remembers the recent projects, memories, glossaries, resources and project templates, and
 * which of them were used in the last session. The lists live in '|'-separated preference
 * strings; a list that does not fit in one 8192-character value (the longest a preference
 * holds) goes on in a second one. The dashboard reads and edits the lists themselves.
 */
public class ResourceLoader {

    private final MainView topui;
    private final ArrayList<String> lastProjects = new ArrayList<>();
    private final ArrayList<String> lastSegmentMemories = new ArrayList<>();
    private final ArrayList<String> lastGlossaries = new ArrayList<>();
    private final ArrayList<String> lastResources = new ArrayList<>();
    private final ArrayList<String> lastProjectTemplates = new ArrayList<>();
    /**
     * Paths of the memories, glossaries and resources used in the last session.
     */
    private final LinkedHashSet<String> lastSession = new LinkedHashSet<>();
    /**
     * The memories chosen on the dashboard with their options; null when none were chosen this
     * session, so the last session's memory paths are used.
     */
    private List<Memory> preparedMemories;
    private ProjectTemplate currentTemplate;

    public ResourceLoader(MainView topui) {
        this.topui = topui;
        fill(lastProjects, AppPreferences.projects, "");
        fill(lastProjectTemplates, AppPreferences.recentTemplates, "");
        createLastSessionResourcesList();
        createMemoriesList();
        createGlossariesList();
        createResourcesList();
    }

    /**
     * The two strings are joined with '|'; empty parts and repeats are dropped, so "a|b|" and "b"
     * give [a, b].
     */
    private static void fill(Collection<String> list, String s, String s2) {
        list.clear();
        for (String p : (s + "|" + s2).split("\\|")) {
            if (p.length() > 0 && !list.contains(p)) {
                list.add(p);
            }
        }
    }

    /**
     * Joins the paths with '|' into two strings: a path goes into the first while it stays under
     * 8192 characters, else into the second; a path that fits in neither is left out.
     */
    static String[] join(Collection<String> paths) {
        StringBuilder sb = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        for (String p : paths) {
            // The '|' is not counted against the limit: with 8000 characters kept, a 191-character
            // path still goes in and the string reaches 8192.
            StringBuilder b = sb.length() + p.length() < Preferences.MAX_VALUE_LENGTH ? sb : sb2.length() + p.length() < Preferences.MAX_VALUE_LENGTH ? sb2 : null;
            if (b != null) {
                if (b.length() > 0) {
                    b.append('|');
                }
                b.append(p);
            }
        }
        return new String[] {sb.toString(), sb2.toString()};
    }

    /**
     * Returns the live list, which the dashboard edits in place.
     */
    public List getLastProjects() {
        return lastProjects;
    }

    public List getLastSegmentMemories() {
        return lastSegmentMemories;
    }

    public List getLastGlossaries() {
        return lastGlossaries;
    }

    public List getLastResources() {
        return lastResources;
    }

    public List getLastProjectTemplates() {
        return lastProjectTemplates;
    }

    public boolean isLastSessionResource(String path) {
        return lastSession.contains(path);
    }

    public void removeLastSessionResource(String path) {
        lastSession.remove(path);
    }

    public void clearLastSessionResources() {
        lastSession.clear();
        // With the last-session paths cleared and no prepared memories, the next load opens only
        // what is added after this.
        preparedMemories = null;
    }

    public void addSegmentMemory(String path) {
        add(lastSegmentMemories, path);
    }

    public void addGlossary(String path) {
        add(lastGlossaries, path);
    }

    public void addResource(String path) {
        add(lastResources, path);
    }

    /**
     * Lists the path and, as its new dashboard box starts checked, counts it as a last-session
     * resource, so a rebuilt dashboard, a template or the next start keep it checked.
     */
    private void add(List<String> list, String path) {
        // Null and empty paths are ignored.
        if (path != null && path.length() > 0) {
            lastSession.add(path);
            if (!list.contains(path)) {
                list.add(path);
            }
        }
    }

    /**
     * The glossaries and resources (info file paths) to open when loading finishes.
     */
    public void prepareLoaderResources(Set paths) {
        for (Object p : paths) {
            lastSession.add(p.toString());
        }
    }

    /**
     * The memories to load when loading finishes, with the options set on the dashboard.
     */
    public void prepareLoaderMemories(Set memories) {
        // Replaces any earlier choice; these memories are also remembered as last-session paths.
        preparedMemories = new ArrayList<>();
        for (Object o : memories) {
            Memory m = (Memory) o;
            preparedMemories.add(m);
            lastSession.add(m.getPath());
        }
    }

    /**
     * Opens the last session's glossaries and resources as tabs (closing tabs no longer chosen),
     * hands the chosen memories to the memory view and opens the AI tab when the AI services are
     * on. Without memories chosen on the dashboard, the last session's memory paths are loaded.
     */
    public void finishLoadingResources() {
        Set<String> memoryPaths = new HashSet<>(lastSegmentMemories);
        List<String> paths = new ArrayList<>();
        List<Memory> memories = new ArrayList<>();
        for (String p : lastSession) {
            // A last-session path that is a listed memory goes to the memory view, any other to
            // the resource view.
            if (!memoryPaths.contains(p)) {
                paths.add(p);
            } else if (preparedMemories == null) {
                Memory m = topui.getMemoryView().createSegmentsMemory(false);
                m.setMainView(topui);
                m.setPath(p);
                m.setReadOnly(new File(p).isDirectory()); // a folder is a merged memory
                memories.add(m);
            }
        }
        topui.getResourceView().loadResources(paths);
        topui.getMemoryView().setMemories(preparedMemories != null ? preparedMemories : memories);
        if (AppPreferences.aiServices == 1) {
            topui.getResourceView().setCTLinguist(1);
        }
    }

    /**
     * Writes the resources list and the last session's paths back into their preferences.
     */
    public void setLastResourcesString() {
        // Only the first string is kept for the resources list; paths past its limit are not
        // saved.
        AppPreferences.resources = join(lastResources)[0];
        String[] s = join(lastSession);
        AppPreferences.resourcesLastSession = s[0];
        AppPreferences.resourcesLastSession2 = s[1];
    }

    public void setLastGlossariesString() {
        String[] s = join(lastGlossaries);
        AppPreferences.glossaries = s[0];
        AppPreferences.glossaries2 = s[1];
    }

    public void setLastMemoriesString() {
        String[] s = join(lastSegmentMemories);
        AppPreferences.segmentMemories = s[0];
        AppPreferences.segmentMemories2 = s[1];
    }

    public void createLastSessionResourcesList() {
        // Reads both strings that setLastResourcesString writes.
        fill(lastSession, AppPreferences.resourcesLastSession, AppPreferences.resourcesLastSession2);
    }

    public void createMemoriesList() {
        fill(lastSegmentMemories, AppPreferences.segmentMemories, AppPreferences.segmentMemories2);
    }

    public void createGlossariesList() {
        fill(lastGlossaries, AppPreferences.glossaries, AppPreferences.glossaries2);
    }

    public void createResourcesList() {
        // One string only, matching setLastResourcesString.
        fill(lastResources, AppPreferences.resources, "");
    }

    public ProjectTemplate getCurrentProjectTemplate() {
        return currentTemplate;
    }

    /**
     * Makes the template current and puts it first in the recent templates.
     */
    public void addProjectTemplate(ProjectTemplate pt) {
        currentTemplate = pt;
        String path = pt.getTemplateFile().getPath();
        lastProjectTemplates.remove(path);
        lastProjectTemplates.add(0, path);
        // Only the first string is saved for templates.
        AppPreferences.recentTemplates = join(lastProjectTemplates)[0];
    }

    public void closeProjectTemplate() {
        currentTemplate = null;
    }

    /**
     * Drops the current template from the recent templates (its file stays); false when no
     * template is current.
     */
    public boolean removeCurrentProjectTemplate() {
        if (currentTemplate == null) {
            return false;
        }
        lastProjectTemplates.remove(currentTemplate.getTemplateFile().getPath());
        AppPreferences.recentTemplates = join(lastProjectTemplates)[0];
        currentTemplate = null;
        return true;
    }

    /**
     * True when the current template was saved while this project was current.
     */
    public boolean isCurrentTemplate(String projectPath) {
        // getProject reads the template file the first time it is asked.
        return currentTemplate != null && projectPath != null && projectPath.equals(currentTemplate.getProject());
    }

    /**
     * Loads the most recent template that was saved while this project was current and makes it
     * the current template; false when there is none or it cannot be read.
     */
    public boolean loadProjectTemplate(String projectPath) {
        // Iterates a copy, as addProjectTemplate reorders the list; the newest template comes
        // first.
        for (String path : new ArrayList<>(lastProjectTemplates)) {
            ProjectTemplate pt = new ProjectTemplate(new File(path));
            // Each recent template's file is read here to find its project.
            if (projectPath != null && projectPath.equals(pt.getProject())) {
                if (pt.loadTemplate()) {
                    addProjectTemplate(pt);
                    return true;
                }
                // The first matching template ends the search even when it fails to load; older
                // ones are not tried.
                return false;
            }
        }
        return false;
    }
}
