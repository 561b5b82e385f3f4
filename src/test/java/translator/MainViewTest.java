/*
 * One shared MainView is built and shown on the event dispatch thread before any test, disposed
 * after all of them, and each test starts from a rebuilt dashboard. Tests act as a user would:
 * helpers run code on the event thread, poll until a condition holds, search every window's
 * component tree by type and predicate, and click items of the dashboard's popup menu. Many tests
 * change static AppPreferences fields and then save and reload preferences to prove a value
 * persists. The window and the preferences are shared, so a value one test leaves changed is still
 * there for the next test, and several tests reset the language pair for that reason.
 */
package translator;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the main window with its dashboard and drives the dashboard's menu, the main tool bar,
 * the preference, rate and About dialogs, and the install of dropped updates.
 */
public class MainViewTest {

    /**
     * The one window every test drives; its dashboards, dialogs and menu bar state carry over from
     * test to test.
     */
    static MainView mv;

    @BeforeAll
    static void start() throws Exception {
        // The language pair is fixed before the window is created; later tests set it again
        // because several of them change it.
        AppPreferences.fileSLang = "en";
        AppPreferences.fileTLang = "de";
        // Swing components are created and shown on the event dispatch thread; invokeAndWait holds
        // the setup until the window exists.
        onEdt(() -> {
            mv = new MainView();
            mv.setVisible(true);
        });
    }

    @AfterAll
    static void stop() throws Exception {
        onEdt(() -> mv.dispose());
    }

    @BeforeEach
    void dashboard() throws Exception {
        // Replacing the dashboard before each test discards whatever the previous test left on it,
        // so the finders see a fresh set of components.
        onEdt(() -> mv.getTabView().restartDashboard());
    }

    static void onEdt(Runnable r) throws Exception {
        // Blocks the calling thread until r has run on the event thread; an exception thrown
        // inside r comes back wrapped in an InvocationTargetException. It must not be called from
        // the event thread itself.
        SwingUtilities.invokeAndWait(r);
    }

    static void waitFor(BooleanSupplier b) throws Exception {
        // Polls up to 200 times, 50 ms apart, about 10 seconds in all; each round also runs an
        // empty task on the event thread, so events queued before it, such as a dialog being
        // shown, are handled before the condition is tested again.
        for (int i = 0; i < 200 && !b.getAsBoolean(); i++) {
            Thread.sleep(50);
            onEdt(() -> { });
        }
        // The condition is checked once more after the loop, so a condition that never became true
        // fails the test instead of returning silently.
        assertTrue(b.getAsBoolean());
    }

    /**
     * Depth-first search that tests c itself before its children and returns the first component
     * of the type that passes the predicate, or null when nothing in the tree matches.
     */
    public static <T extends Component> T find(Component c, Class<T> type, Predicate<T> p) {
        if (type.isInstance(c) && p.test(type.cast(c))) {
            return type.cast(c);
        }
        // Only containers have children; any other component ends this branch of the search.
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                T t = find(k, type, p);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Waits for a showing component of that type in any window. */
    public static <T extends Component> T findShowing(Class<T> type, Predicate<T> p) throws Exception {
        // A one-element array carries the match out of the lambda, which can only capture
        // effectively final locals.
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Only showing components count, so hidden parts of closed dialogs or replaced
                // dashboards that are still in the tree are skipped.
                T t = find(w, type, x -> x.isShowing() && p.test(x));
                if (t != null) {
                    found[0] = t;
                    return true;
                }
            }
            return false;
        });
        // If nothing was found, waitFor's assertion has already thrown, so found[0] holds a
        // component here.
        return type.cast(found[0]);
    }

    /** Opens the dashboard's menu and clicks the item (later, as it may open a modal dialog). */
    static void dashboardMenu(String text) throws Exception {
        dashboardMenu(mv, text);
    }

    static void dashboardMenu(MainView mv, String text) throws Exception {
        onEdt(() -> {
            // The dashboard's menu button is found by its component name; a press event is
            // dispatched to it directly, and the lookup below waits for the popup that press
            // opens.
            JButton b = find(mv.getMainPanel(), JButton.class, x -> "DashboardPopUpMenu".equals(x.getName()));
            // The press is at 5,5 inside the button, with no modifiers, a click count of 1 and no
            // popup trigger.
            b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false));
        });
        // Called off the event thread, findShowing polls until a visible item with exactly this
        // text appears.
        JMenuItem item = findShowing(JMenuItem.class, i -> text.equals(i.getText()));
        SwingUtilities.invokeLater(() -> {
            // The open popup's selection path is cleared first so the popup is closed before the
            // item acts.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            // invokeLater, not invokeAndWait: if the item opens a modal dialog, doClick blocks
            // until that dialog closes, and the test thread must stay free to find and operate it.
            item.doClick();
        });
    }

    static JComboBox<?> combo(String tip) {
        // The two language combo boxes are told apart only by their tool tip texts.
        return find(mv.getMainPanel(), JComboBox.class, c -> tip.equals(c.getToolTipText()));
    }

    @Test
    void startShowsDashboardWithLanguageBar() throws Exception {
        AppPreferences.fileSLang = "en";
        AppPreferences.fileTLang = "de";
        // The pair is set again and the dashboard rebuilt, since another test may already have
        // changed it.
        onEdt(() -> mv.getTabView().restartDashboard());
        DashboardView d = mv.getTabView().getDashboard();
        assertSame(d, mv.getTabView().getComponentAt(0));
        assertNull(mv.getToolBarsPanel().getParent(), "the dashboard replaces the main tool bars");
        assertEquals("English", combo("Choose a source language").getSelectedItem());
        assertEquals("German", combo("Choose a target language").getSelectedItem());
        // The Help menu sits in whatever menu bar the frame shows, and while the dashboard is up
        // that is not the main menu bar.
        assertSame(mv.getJMenuBar(), mv.getHelpMenu().getParent());
        assertNotSame(mv.getMainMenubar(), mv.getJMenuBar());
    }

    @Test
    void languagePairChosenAndSwappedIsKept() throws Exception {
        onEdt(() -> {
            combo("Choose a source language").setSelectedItem("German");
            combo("Choose a target language").setSelectedItem("French");
        });
        // Picking names in the combos writes language codes straight into AppPreferences: German
        // gives de, French gives fr.
        assertEquals("de", AppPreferences.fileSLang);
        assertEquals("fr", AppPreferences.fileTLang);
        onEdt(() -> find(mv.getMainPanel(), JButton.class, b -> "Click here to switch languages".equals(b.getToolTipText())).doClick());
        // The switch button swaps the two codes, so de/fr becomes fr/de.
        assertEquals("fr", AppPreferences.fileSLang);
        assertEquals("de", AppPreferences.fileTLang);
        onEdt(() -> mv.savePrefs(false));
        // Both fields are blanked before load, so the values asserted after it can only have come
        // from the saved preferences.
        AppPreferences.fileSLang = "";
        AppPreferences.fileTLang = "";
        AppPreferences.load();
        assertEquals("fr", AppPreferences.fileSLang);
        assertEquals("de", AppPreferences.fileTLang);
        // a rebuilt dashboard shows the kept pair
        onEdt(() -> mv.getTabView().restartDashboard());
        assertEquals("French", combo("Choose a source language").getSelectedItem());
        assertEquals("German", combo("Choose a target language").getSelectedItem());
    }

    @Test
    void newWithoutPairAsksForOne() throws Exception {
        AppPreferences.fileSLang = "";
        onEdt(() -> mv.getTabView().restartDashboard());
        // The click runs later because the message it shows is modal and doClick would block until
        // it closed.
        SwingUtilities.invokeLater(() -> find(mv.getMainPanel(), JButton.class, b -> "NewProject".equals(b.getName())).doClick());
        JOptionPane msg = findShowing(JOptionPane.class, x -> true);
        assertEquals("Choose your language pair from the list above!", msg.getMessage());
        // The message window is disposed rather than answered, and the source language is put back
        // for the tests that follow.
        onEdt(() -> SwingUtilities.getWindowAncestor(msg).dispose());
        AppPreferences.fileSLang = "en";
    }

    @Test
    void workingPairIsRemovedFromTheLists() throws Exception {
        AppPreferences.fileSLang = "fr";
        AppPreferences.fileTLang = "de";
        // The working languages are kept as names joined by a bar.
        AppPreferences.workingLanguages = "French|German";
        onEdt(() -> mv.getTabView().restartDashboard());
        // With French and German as the working pair, German is expected first in the source list.
        assertEquals("German", combo("Choose a source language").getItemAt(0));
        dashboardMenu("Remove working language pair");
        // The menu item acts later on the event thread, so the test polls until the preference has
        // been emptied.
        waitFor(() -> AppPreferences.workingLanguages.isEmpty());
        // a rebuilt dashboard does not bring the pair back
        onEdt(() -> mv.getTabView().restartDashboard());
        assertEquals("", AppPreferences.workingLanguages);
        assertNotEquals("", combo("Choose a source language").getItemAt(1));
    }

    @Test
    void darkAndLightDashboard() throws Exception {
        // An empty theme stands for the light dashboard; the menu item switches between it and the
        // dark theme.
        AppPreferences.themeDashboard = "";
        onEdt(() -> mv.getTabView().restartDashboard());
        DashboardView light = mv.getTabView().getDashboard();
        dashboardMenu("Dark dashboard");
        // Each switch puts a new DashboardView object in place, so a different instance from the
        // one saved shows the rebuild is done.
        waitFor(() -> newDashboard(light));
        assertEquals("Coffeehouse", AppPreferences.themeDashboard);
        assertEquals(new Color(0xFF333232), mv.getTabView().getDashboard().getBackground());
        DashboardView dark = mv.getTabView().getDashboard();
        dashboardMenu("Dark dashboard");
        waitFor(() -> newDashboard(dark));
        assertEquals("", AppPreferences.themeDashboard);
        assertEquals(new Color(0xFFCFC8C0), mv.getTabView().getDashboard().getBackground());
    }

    /**
     * True once a dashboard exists that is not the given one; null means no dashboard is shown
     * yet.
     */
    static boolean newDashboard(DashboardView old) {
        DashboardView d = mv.getTabView().getDashboard();
        return d != null && d != old;
    }

    @Test
    void preferencesChangeSurvivesSaveAndLoad() throws Exception {
        dashboardMenu("Preferences...");
        Options o = findShowing(Options.class, x -> true);
        onEdt(() -> {
            // The Options table model keeps keys in column 0 and values in column 1; only the row
            // whose key is tfontsize gets 17.
            for (int i = 0; i < o.model.getRowCount(); i++) {
                if (o.model.getValueAt(i, 0).equals("tfontsize")) {
                    o.model.setValueAt("17", i, 1);
                }
            }
            o.okButton.doClick();
        });
        waitFor(() -> !o.isShowing());
        // Set to a different value before load, so 17 afterwards can only come from what OK saved.
        AppPreferences.tfontsize = 14;
        AppPreferences.load();
        assertEquals(17, AppPreferences.tfontsize);
    }

    @Test
    void closeNewDashboardAndDashboardButton() throws Exception {
        // A second dashboard is opened and then closed; with no dashboard left, the main tool bars
        // and the main menu bar are back, holding the Help menu.
        dashboardMenu("New dashboard");
        dashboardMenu("Close dashboard");
        waitFor(() -> mv.getTabView().getDashboard() == null);
        assertSame(mv.getMainPanel(), mv.getToolBarsPanel().getParent());
        assertSame(mv.getMainMenubar(), mv.getJMenuBar());
        assertSame(mv.getMainMenubar(), mv.getHelpMenu().getParent());
        // The tool bar's dashboard button brings a dashboard back, which takes the tool bars out
        // of the window again.
        onEdt(() -> find(mv.getToolBarsPanel(), JButton.class, b -> "MainDashboard".equals(b.getName())).doClick());
        assertNotNull(mv.getTabView().getDashboard());
        assertNull(mv.getToolBarsPanel().getParent());
    }

    @Test
    void rateIsSaved() throws Exception {
        dashboardMenu("Choose your rate...");
        BillingChooser dlg = findShowing(BillingChooser.class, x -> true);
        onEdt(() -> {
            // The rate is typed with a decimal comma and the currency in lower case; after saving
            // they are expected as 0.08 and USD.
            dlg.rateField.setText("0,08");
            dlg.currencyBox.setSelectedItem("usd");
            dlg.okButton.doClick();
        });
        waitFor(() -> !dlg.isShowing());
        AppPreferences.rate = "";
        AppPreferences.rateCurrency = "";
        AppPreferences.load();
        assertEquals("0.08", AppPreferences.rate);
        assertEquals("USD", AppPreferences.rateCurrency);
    }

    @Test
    void aboutFromHelpMenu() throws Exception {
        // The first Help menu item opens the About dialog; it is clicked later because the dialog
        // is modal.
        SwingUtilities.invokeLater(() -> mv.getHelpMenu().getItem(0).doClick());
        AboutDialog about = findShowing(AboutDialog.class, x -> true);
        onEdt(() -> find(about, JButton.class, b -> "Close".equals(b.getText())).doClick());
        // The Close click ran inside invokeAndWait, so by the time it returns the dialog is
        // already hidden.
        assertFalse(about.isShowing());
    }

    @Test
    void droppedUpdatesInstallIntoPackageFolder(@TempDir Path tmp) throws Exception {
        // packagePath is global, so it is saved here and restored in finally for the other tests.
        String saved = AppPreferences.packagePath;
        Path pkg = tmp.resolve("package");
        AppPreferences.packagePath = pkg + File.separator;
        try {
            AboutDialog about = new AboutDialog(mv);
            // The archive holds one entry, forms/New.txt, whose content is the single byte x; it
            // is expected unpacked under the package folder at the same relative path.
            about.installZip(zip(tmp.resolve("update.zip"), "forms/New.txt"));
            assertEquals("x", Files.readString(pkg.resolve("forms/New.txt")));

            File jar = Files.writeString(tmp.resolve("tool.jar"), "jar").toFile();
            // A jar file is expected to be copied into the package folder unchanged and under its
            // own name.
            about.installJar(jar);
            assertEquals("jar", Files.readString(pkg.resolve("tool.jar")));
        } finally {
            AppPreferences.packagePath = saved;
        }
    }

    /**
     * Writes a zip at p with one entry holding the single byte x; try-with-resources closes the
     * stream, which finishes the archive before the file is returned.
     */
    static File zip(Path p, String entry) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(p.toFile()))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write('x');
        }
        return p.toFile();
    }
}
