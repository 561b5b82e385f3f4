/*
 * Drives glossaries, web resources and project templates through one shown MainView, reusing
 * MainViewTest's finders and its waiting helper. Before each test the package path is restored,
 * the glossary, resource and last-session preferences are blanked, the ResourceLoader closes any
 * template and rebuilds its lists from those blank preferences, and a new dashboard is built.
 * Tests add glossaries through the dashboard's button, a file chooser and an info dialog, check
 * the info file written and that it survives a save and reload, remove one through its context
 * menu, search a glossary, and save, load and remove project templates. A static temporary folder
 * is shared by all tests, so files one test writes are still there for later ones.
 */
package translator;

import static org.junit.jupiter.api.Assertions.*;
import static translator.MainViewTest.find;
import static translator.MainViewTest.findShowing;
import static translator.MainViewTest.waitFor;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Glossaries, web resources and project templates, driven through the dashboard.
 */
class ResourcesTest {

    static MainView mv;
    /**
     * The package folder in use when the class starts; tests point packagePath elsewhere and both
     * the per-test setup and teardown restore it.
     */
    static String savedPackage;
    /**
     * Static, so one folder is made for the whole class and deleted only after all its tests.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        savedPackage = AppPreferences.packagePath;
        AppPreferences.fileSLang = "en";
        AppPreferences.fileTLang = "de";
        SwingUtilities.invokeAndWait(() -> {
            mv = new MainView();
            mv.setVisible(true);
        });
    }

    @AfterAll
    static void stop() throws Exception {
        AppPreferences.packagePath = savedPackage;
        SwingUtilities.invokeAndWait(() -> mv.dispose());
    }

    @BeforeEach
    void clean() throws Exception {
        AppPreferences.packagePath = savedPackage;
        // The chained assignment blanks all three list preferences at once.
        AppPreferences.glossaries = AppPreferences.glossaries2 = AppPreferences.resources = "";
        AppPreferences.resourcesLastSession = AppPreferences.resourcesLastSession2 = "";
        AppPreferences.aiServices = 0;
        ResourceLoader rl = mv.getResourceLoader();
        // The template is closed first, then the loader's lists are rebuilt from the blanked
        // preferences.
        rl.closeProjectTemplate();
        rl.createGlossariesList();
        rl.createResourcesList();
        rl.createLastSessionResourcesList();
        SwingUtilities.invokeAndWait(() -> mv.getTabView().restartDashboard());
    }

    /** Clicks later, since the click may open a modal dialog. */
    static void clickLater(Component root, String text) {
        // The button is found at once on the calling thread, but clicked later since the click may
        // block in a modal dialog.
        JButton b = find(root, JButton.class, x -> text.equals(x.getText()));
        SwingUtilities.invokeLater(b::doClick);
    }

    static void choose(File f) throws Exception {
        // Waits for a showing file chooser; approveSelection closes it with f chosen, as if a user
        // had picked it.
        JFileChooser ch = findShowing(JFileChooser.class, x -> true);
        SwingUtilities.invokeAndWait(() -> {
            ch.setSelectedFile(f);
            ch.approveSelection();
        });
    }

    /** Adds a glossary file through the dashboard's Add glossary button and the info dialog. */
    static void addGlossary(File glossary, String button) throws Exception {
        // A package folder of its own is made in the temporary folder, holding only the form the
        // add dialog reads, copied from the real package, so info files the dialog writes land in
        // the temporary folder.
        Path pkg = Files.createDirectories(dir.resolve("pkg").resolve("forms"));
        Files.copy(Path.of(savedPackage, "forms", "GlossaryAddResource"), pkg.resolve("GlossaryAddResource"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // pkg is the forms folder, so its parent is the package root, given with a trailing
        // separator.
        AppPreferences.packagePath = pkg.getParent().toString() + File.separator;
        clickLater(mv.getTabView().getDashboard(), "Add glossary");
        choose(glossary);
        // The info dialog's buttons are found by name, ResourceOK or ResourceCancel.
        JButton b = findShowing(JButton.class, x -> button.equals(x.getName()));
        SwingUtilities.invokeAndWait(b::doClick);
    }

    static File glossary(String name) throws Exception {
        // Three lines, each a source term and its target separated by a tab.
        return Files.writeString(dir.resolve(name), "cat\tKatze\ndog\tHund\ncategory\tKategorie\n").toFile();
    }

    @Test
    void addedGlossaryIsListedAfterRestart() throws Exception {
        addGlossary(glossary("terms.txt"), "ResourceOK");
        List<?> list = mv.getResourceLoader().getLastGlossaries();
        // The add finishes later, so the list is polled until it holds one entry.
        waitFor(() -> list.size() == 1);
        String info = list.get(0).toString();
        // The loader lists the path of an info file named after the glossary with a .res ending,
        // not the glossary file itself.
        assertTrue(info.endsWith("terms.res"));
        assertTrue(Files.readString(Path.of(info)).contains("type=glossary"));

        // Saving, blanking the preference and loading again, then building a new ResourceLoader,
        // shows the list comes back from the saved preferences alone.
        mv.savePrefs(true);
        AppPreferences.glossaries = "";
        AppPreferences.load();
        ResourceLoader restarted = new ResourceLoader(mv);
        assertEquals(List.of(info), restarted.getLastGlossaries());
        assertTrue(restarted.isLastSessionResource(info), "its box starts checked, so it stays checked");
        SwingUtilities.invokeAndWait(() -> mv.getTabView().restartDashboard());
        // The dashboard shows a check box whose name is the info file's path.
        assertNotNull(find(mv.getTabView().getDashboard(), JCheckBox.class, c -> info.equals(c.getName())));
    }

    @Test
    void longListsGoOnInTheSecondPreference() {
        ResourceLoader rl = mv.getResourceLoader();
        // Three paths of 5000 characters each; per the assertions the first preference holds a,
        // the second holds b, and c is dropped.
        String a = "a".repeat(5000), b = "b".repeat(5000), c = "c".repeat(5000);
        rl.addGlossary(a);
        rl.addGlossary(b);
        rl.addGlossary(c);
        rl.setLastGlossariesString();
        assertEquals(a, AppPreferences.glossaries);
        assertEquals(b, AppPreferences.glossaries2);
        rl.createGlossariesList();
        assertEquals(List.of(a, b), rl.getLastGlossaries(), "a path that fits in neither half is dropped");
    }

    @Test
    void cancelAddsNothing() throws Exception {
        addGlossary(glossary("other.txt"), "ResourceCancel");
        // Polls until the Cancel button is no longer showing, so the dialog has closed before the
        // checks.
        waitFor(() -> find(mv, JButton.class, x -> "ResourceCancel".equals(x.getName()) && x.isShowing()) == null);
        assertTrue(mv.getResourceLoader().getLastGlossaries().isEmpty());
        assertFalse(Files.exists(dir.resolve("pkg").resolve("infos").resolve("glossaries").resolve("other.res")));
    }

    @Test
    void removedGlossaryIsGone() throws Exception {
        String info = dir.resolve("old.res").toString();
        // A minimal info file: a name line, the path of the glossary and the glossary type.
        Files.writeString(Path.of(info), "name=old\npath=" + glossary("old.txt") + "\ntype=glossary\n");
        ResourceLoader rl = mv.getResourceLoader();
        rl.addGlossary(info);
        // Marking the info as a last-session resource makes its dashboard box start checked.
        rl.prepareLoaderResources(Set.of(info));
        SwingUtilities.invokeAndWait(() -> mv.getTabView().restartDashboard());
        JCheckBox box = find(mv.getTabView().getDashboard(), JCheckBox.class, c -> info.equals(c.getName()));
        assertTrue(box.isSelected());
        // A button-3 press flagged as a popup trigger opens the box's context menu.
        SwingUtilities.invokeAndWait(() -> box.dispatchEvent(new MouseEvent(box, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, 5, 5, 1, true, MouseEvent.BUTTON3)));
        JMenuItem remove = findShowing(JMenuItem.class, i -> "Remove".equals(i.getText()));
        SwingUtilities.invokeAndWait(() -> {
            // The popup is closed before its Remove item acts.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            remove.doClick();
        });
        assertFalse(rl.getLastGlossaries().contains(info));
        assertFalse(rl.isLastSessionResource(info));
        // Removal also takes the box off the dashboard.
        assertNull(box.getParent());
    }

    @Test
    void bundledWebResourcesAreListed() throws Exception {
        // The bundled web resources are read from the real package folder; each must carry a
        // {query} placeholder and have a dashboard box, and the loader must list exactly as many.
        File[] bundled = new File(savedPackage, "infos/resources/Internet").listFiles((d, n) -> n.endsWith(".res"));
        assertTrue(bundled.length >= 3);
        for (File f : bundled) {
            assertTrue(Files.readString(f.toPath()).contains("{query}"), f.getName());
            assertNotNull(find(mv.getTabView().getDashboard(), JCheckBox.class, c -> f.getPath().equals(c.getName())));
        }
        assertEquals(bundled.length, mv.getResourceLoader().getLastResources().size());
    }

    @Test
    void glossarySearchShowsEntriesFoundInSegment() throws Exception {
        String info = dir.resolve("pets.res").toString();
        Files.writeString(Path.of(info), "name=Pets\npath=" + glossary("pets.txt") + "\ntype=glossary\n");
        mv.getResourceLoader().prepareLoaderResources(Set.of(info));
        // Loading is completed on the event thread before the glossary is looked up.
        SwingUtilities.invokeAndWait(() -> mv.getResourceLoader().finishLoadingResources());
        ResourceView rv = mv.getResourceView();
        GlossaryResource g = rv.getGlossary("Pets");
        // Only cat is expected to match: category does not occur in the sentence, and catalogue,
        // though it starts with cat, adds no second row.
        SwingUtilities.invokeAndWait(() -> rv.search("The cat reads a catalogue."));
        assertEquals(Set.of("Katze"), g.getTargetSet());
        JTable table = find(mv.getTabView(), JTable.class, t -> "Pets".equals(t.getName()));
        assertEquals(1, table.getRowCount());
        assertEquals("cat", table.getValueAt(0, 0));
        // Closing the glossary removes it from the resource view and removes its tab.
        SwingUtilities.invokeAndWait(g::closeResource);
        assertNull(rv.getGlossary("Pets"));
        assertEquals(-1, mv.getTabView().indexOfTab("Pets"));
    }

    @Test
    void templateKeepsServicesAndTablesAndFollowsItsProject() throws Exception {
        // Two project files with a bare xliff root, both named a.xlf, in folders Client and Other.
        String project = Files.writeString(Files.createDirectories(dir.resolve("Client")).resolve("a.xlf"), "<xliff/>").toString();
        String other = Files.writeString(Files.createDirectories(dir.resolve("Other")).resolve("a.xlf"), "<xliff/>").toString();
        ResourceLoader rl = mv.getResourceLoader();
        AppPreferences.currentProject = project;
        AppPreferences.mt3 = 0;
        // The current project, a service flag and the recall tables are set before saving; the
        // dashboard's table list and a service box are set below.
        AppPreferences.recallTables = "TA";
        DashboardView d = mv.getTabView().getDashboard();
        SwingUtilities.invokeAndWait(() -> {
            d.setDatabaseTables(List.of("TA", "TB"));
            find(d, JCheckBox.class, c -> "API: MyMemory".equals(c.getName())).setSelected(true);
        });
        File file = dir.resolve("Client.xml").toFile();
        MainViewTest.dashboardMenu(mv, "Save in project template...");
        choose(file);
        // The template is written later, so the test polls until it becomes the current one.
        waitFor(() -> rl.getCurrentProjectTemplate() != null);
        assertEquals(file, rl.getCurrentProjectTemplate().getTemplateFile());
        assertTrue(AppPreferences.recentTemplates.contains(file.getPath()));

        AppPreferences.mt3 = 0;
        AppPreferences.recallTables = "";
        // The values are blanked and the template closed, so loading the file alone must restore
        // them; the checked service box returns as mt3 set to 1.
        rl.closeProjectTemplate();
        assertTrue(new ProjectTemplate(file).loadTemplate());
        assertEquals(1, AppPreferences.mt3);
        assertEquals("TA", AppPreferences.recallTables);
        // A project file loaded as a template gives false.
        assertFalse(new ProjectTemplate(new File(project)).loadTemplate(), "not a template");

        // picking the project on the dashboard loads its template again
        AppPreferences.mt3 = 0;
        AppPreferences.currentProject = "";
        rl.getLastProjects().clear();
        // The recent projects are other, then project, so index 1 in the combo picks project.
        rl.getLastProjects().addAll(List.of(other, project));
        SwingUtilities.invokeAndWait(() -> mv.getTabView().restartDashboard());
        JComboBox<?> combo = find(mv.getMainPanel(), JComboBox.class, c -> "RecentProjectsCombo".equals(c.getName()));
        SwingUtilities.invokeAndWait(() -> combo.setSelectedIndex(1));
        assertEquals(1, AppPreferences.mt3);
        assertTrue(rl.isCurrentTemplate(project));
        // The other project has no template of its own, so loading one for it gives false.
        assertFalse(rl.loadProjectTemplate(other));

        // Removing works once and takes the file off the recent templates list; a second call
        // finds no current template and gives false.
        assertTrue(rl.removeCurrentProjectTemplate());
        assertFalse(rl.getLastProjectTemplates().contains(file.getPath()));
        assertFalse(rl.removeCurrentProjectTemplate());
    }

    @Test
    void addDocumentDashboardSavesTheSessionInATemplateAndStartsANewDashboard() throws Exception {
        ResourceLoader rl = mv.getResourceLoader();
        AppPreferences.mt3 = 1;
        AppPreferences.recallTables = "TA";
        // restartDashboard(true, false) is the call the Project menu's Add document item makes.
        SwingUtilities.invokeAndWait(() -> mv.getTabView().restartDashboard(true, false));
        File file = dir.resolve("Adding.xml").toFile();
        MainViewTest.dashboardMenu(mv, "Save in project template...");
        choose(file);
        waitFor(() -> rl.getCurrentProjectTemplate() != null);
        AppPreferences.mt3 = 0;
        AppPreferences.recallTables = "";
        assertTrue(new ProjectTemplate(file).loadTemplate());
        assertEquals(1, AppPreferences.mt3);
        assertEquals("TA", AppPreferences.recallTables);

        // Opening a new dashboard leaves no current project template.
        MainViewTest.dashboardMenu(mv, "New dashboard");
        waitFor(() -> rl.getCurrentProjectTemplate() == null);
    }
}
