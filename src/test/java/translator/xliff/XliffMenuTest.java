/*
 * Runs project creation as the dashboard does, on one MainView shared by all tests. An XliffFile
 * holds the languages and documents, XliffFileEditor may edit it, and XliffMenu.createProjectFile
 * or replaceProjectFile writes the XLIFF or TMX and opens it in the editor. Each test works in its
 * own subfolder of a shared temporary folder, set as the source-files directory, so a project left
 * open by one test still finds its file in the next. Everything touching Swing runs on the event
 * thread through run, and the checks read the units of whichever project is open.
 */
package translator.xliff;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import translator.AppPreferences;
import translator.MainView;
import translator.MainViewTest;

/**
 * The project jobs as the dashboard runs them: the configuration dialog, then the Project menu's
 * createProjectFile / replaceProjectFile, which open the project in the editor.
 */
@Timeout(120)
public class XliffMenuTest {

    @TempDir
    static File tmp; // shared: a project stays open from one test to the next
    private File dir;
    private static MainView topui;
    private static XliffMenu menu;

    @BeforeAll
    static void window() throws Exception {
        // Both are cleared before MainView is built, so the window starts without a project from
        // earlier settings.
        AppPreferences.currentProject = "";
        AppPreferences.currentTUNumber = "0";
        SwingUtilities.invokeAndWait(() -> topui = new MainView());
        menu = topui.getXliffMenu();
    }

    @AfterAll
    static void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> topui.dispose());
    }

    @BeforeEach
    void folder(TestInfo info) {
        // The display name minus non-word characters: cancelCreatesNothing() gives
        // cancelCreatesNothing.
        dir = new File(tmp, info.getDisplayName().replaceAll("\\W", ""));
        dir.mkdirs();
        AppPreferences.sourceFilesDirectory = dir.getPath();
    }

    private static void run(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    private File doc(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    /**
     * Only the two languages are set; the documents come from the dialog or from setContent.
     */
    private XliffFile config() {
        XliffFile xf = new XliffFile();
        xf.setAttribute("source-language", "en");
        xf.setAttribute("target-language", "de");
        return xf;
    }

    private static void click(Container c, String name) {
        // Clicks every matching button at any depth, not just the first one. Buttons that don't
        // match are searched as well, since they are containers too.
        for(Component k : c.getComponents()) {
            if(k instanceof AbstractButton && name.equals(k.getName())) {
                ((AbstractButton)k).doClick();
            } else if(k instanceof Container) {
                click((Container)k, name);
            }
        }
    }

    private List<XLIFFUnit> units() {
        return topui.getProjectView().getProject().getXLIFF().getUnits();
    }

    @Test
    void documentBecomesProjectAndReopenKeepsTarget() throws Exception {
        File doc = doc("report.txt", "Hello world. This is a test.\n\nSecond paragraph here.\n");
        XliffFile xf = config();
        XliffFileEditor[] dlg = new XliffFileEditor[1];
        run(() -> {
            // The dialog is given the document and confirmed with its ProjectOK button before the
            // menu builds the project.
            dlg[0] = new XliffFileEditor(topui, xf, 0, true, "Project");
            dlg[0].selectSourceFile(doc, "Text");
            click(dlg[0].getContentPane(), "ProjectOK");
        });
        assertFalse(dlg[0].cancelled);
        run(() -> menu.createProjectFile(xf, false));

        // The project goes in a folder named after the document, report_project, which holds
        // report.txt.xlf.
        File xlf = new File(dir, "report_project/report.txt.xlf");
        assertTrue(xlf.isFile());
        assertEquals(xlf.getPath(), AppPreferences.currentProject);
        assertEquals(xlf.getPath(), topui.getResourceLoader().getLastProjects().get(0).toString());
        // The two sentences of the first paragraph and the one of the second give three units.
        assertEquals(List.of("Hello world.", "This is a test.", "Second paragraph here."), units().stream().map(XLIFFUnit::getSource).toList());

        // the user translates the first unit; leaving saves it, opening again shows it
        run(() -> {
            // The target is typed and the translation ended, then prepareProject reopens the file,
            // and its first unit is expected to be the one being checked.
            topui.getTargetPane().setText("Hallo Welt.");
            topui.getWorkflowView().getWorkflowManager().endTranslation();
            topui.getProjectView().prepareProject(xlf.getPath());
        });
        assertEquals("Hallo Welt.", units().get(0).getTarget());
        assertSame(units().get(0), topui.getWorkflowView().getWorkflowManager().getCheckTransUnit());

        // a new version of the document keeps the targets of unchanged sentences
        File v2 = doc("report.txt", "Hello world. A new sentence.\n");
        XliffFile rep = config();
        rep.setContent(0, v2, null, null, null, "Text");
        run(() -> menu.replaceProjectFile(rep));
        assertEquals(2, units().size());
        assertEquals("Hallo Welt.", units().get(0).getTarget());
        assertEquals("", units().get(1).getTarget());

        // adding a document makes the project folder the project
        XliffFile add = config();
        add.setContent(0, doc("notes.txt", "Another text."), null, null, null, "Text");
        // With true, the new document joins the open project instead of starting another.
        run(() -> menu.createProjectFile(add, true));
        assertEquals(xlf.getParent(), AppPreferences.currentProject);
        // notes.txt gives one unit at index 0, so the two units from report follow at 1 and 2.
        assertEquals(3, units().size());
        assertTrue(new File(dir, "report_project/notes.txt.xlf").isFile());
        assertEquals("Hallo Welt.", units().get(1).getTarget()); // notes.txt.xlf sorts first
    }

    @Test
    void pickedRecentProjectOpensAtItsFirstUnit() throws Exception {
        XliffFile a = config();
        a.setContent(0, doc("a.txt", "A one. A two."), null, null, null, "Text");
        XliffFile b = config();
        b.setContent(0, doc("b.txt", "B one. B two."), null, null, null, "Text");
        // b is created first and a last, so a is the open project when b is picked.
        run(() -> menu.createProjectFile(b, false));
        run(() -> menu.createProjectFile(a, false));
        // Moving on in a means the editor is past its first unit before b is opened.
        run(() -> topui.getWorkflowView().getWorkflowManager().next());
        String bPath = new File(dir, "b_project/b.txt.xlf").getPath();
        AppPreferences.currentProject = bPath; // what picking it in the recent combo does
        run(() -> topui.getProjectView().prepareProject(bPath));
        assertEquals("B one.", topui.getSourcePane().getText());
    }

    @Test
    void unreadableDocumentLeavesTheOpenProjectWorking() throws Exception {
        XliffFile a = config();
        a.setContent(0, doc("a.txt", "A one. A two."), null, null, null, "Text");
        run(() -> menu.createProjectFile(a, false));
        XliffFile gone = config();
        gone.setContent(0, new File(dir, "gone.txt"), null, null, null, "Text");
        // Queued with invokeLater, so this thread stays free to find the JOptionPane the failure
        // shows and close its window.
        SwingUtilities.invokeLater(() -> menu.createProjectFile(gone, false));
        JOptionPane msg = MainViewTest.findShowing(JOptionPane.class, x -> true);
        run(() -> SwingUtilities.getWindowAncestor(msg).dispose());
        // No folder is made for the missing document, and a stays open at its second sentence.
        assertFalse(new File(dir, "gone_project").exists());
        run(() -> topui.getWorkflowView().getWorkflowManager().next());
        assertEquals("A two.", topui.getSourcePane().getText());
    }

    @Test
    void alignmentGivesTmx() throws Exception {
        XliffFile xf = config();
        // With a target document as well, the project is an aligned TMX, src.tmx, placed beside
        // the documents rather than in a _project folder.
        xf.setContent(4, doc("src.txt", "One. Two. Three."), doc("trg.txt", "Eins. Zwei."), null, null, "Text");
        run(() -> menu.createProjectFile(xf, false));
        File tmx = new File(dir, "src.tmx");
        assertTrue(tmx.isFile());
        assertEquals(tmx.getPath(), AppPreferences.currentProject);
        assertEquals(3, units().size());
        // Targets pair with sources in order; the third source sentence has no counterpart, so its
        // target stays empty.
        assertEquals("Zwei.", units().get(1).getTarget());
        assertEquals("", units().get(2).getTarget());
    }

    @Test
    void cancelCreatesNothing() throws Exception {
        XliffFile xf = config();
        XLIFF before = topui.getProjectView().getProject().getXLIFF();
        XliffFileEditor[] dlg = new XliffFileEditor[1];
        run(() -> {
            // Cancel is pressed straight away, so no document is chosen.
            dlg[0] = new XliffFileEditor(topui, xf, 3, true, "Project");
            click(dlg[0].getContentPane(), "ProjectCancel");
            // what DashboardView.showProjectFile does after the dialog
            if(!dlg[0].cancelled) {
                menu.createProjectFile(xf, false);
            }
        });
        assertTrue(dlg[0].cancelled);
        // Nothing may be read, no project replaced and no file written in the test folder.
        assertNull(xf.getText());
        assertSame(before, topui.getProjectView().getProject().getXLIFF());
        assertEquals(0, dir.list().length);
    }
}
