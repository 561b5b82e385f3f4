package translator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import translator.tmx.Memory;
import translator.xliff.XLIFF;

/**
 * Translating in the editor: moving through the units, typing and saving a target, the memory
 * matches on the match board and the prompter's completions.
 */
class WorkflowManagerTest {

    static MainView topui;
    @TempDir Path dir;

    interface Job {
        void run() throws Exception;
    }

    static void onEdt(Job job) throws Exception {
        Exception[] err = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                job.run();
            } catch (Exception ex) {
                err[0] = ex;
            }
        });
        if (err[0] != null) {
            throw err[0];
        }
    }

    @BeforeAll
    static void window() throws Exception {
        AppPreferences.fileSLang = "en";
        AppPreferences.fileTLang = "de";
        onEdt(() -> topui = new MainView());
    }

    @AfterEach
    void end() throws Exception {
        onEdt(() -> manager().endTranslation()); // while the project's folder still exists
    }

    /** A project of three units, the first one translated, opened as the dashboard opens it. */
    File open() throws Exception {
        File f = dir.resolve("doc.xlf").toFile();
        XLIFF.create(f, "doc.txt", "plaintext", "en", "de", List.of("Hello.", "Good <b>day</b>.", "Bye."), Map.of("Hello.", "Hallo."));
        onEdt(() -> topui.getProjectView().prepareProject(f.getPath()));
        return f;
    }

    static WorkflowManager manager() {
        return topui.getWorkflowView().getWorkflowManager();
    }

    @Test
    void nextAndPreviousShowTheUnits() throws Exception {
        open();
        onEdt(() -> {
            assertTrue(SwingUtilities.isDescendingFrom(topui.getWorkflowView(), topui.getTabView().getSelectedComponent()));
            assertEquals("Hello.", topui.getSourcePane().getText());
            assertEquals("Hallo.", topui.getTargetPane().getText());
            manager().next();
            assertEquals("Good <b>day</b>.", topui.getSourcePane().getText());
            assertEquals("", topui.getTargetPane().getText());
            assertEquals("1", AppPreferences.currentTUNumber);
            // the tag is styled, the text is not
            JTextPane sp = topui.getSourcePane();
            assertEquals(AppPreferences.tagsfontsize, StyleConstants.getFontSize(sp.getStyledDocument().getCharacterElement(6).getAttributes()));
            assertNotEquals(AppPreferences.tagsfontsize, StyleConstants.getFontSize(sp.getStyledDocument().getCharacterElement(1).getAttributes()));
            manager().next();
            manager().next(); // past the last unit: stays
            assertEquals("Bye.", manager().getCheckTransUnit().getSource());
            manager().previous();
            assertEquals("Good <b>day</b>.", manager().getCheckTransUnit().getSource());
        });
    }

    @Test
    void typedTargetIsStoredAndSaved() throws Exception {
        File f = open();
        onEdt(() -> {
            manager().getCheckTransUnit().setMatch(100, 0, true);
            JTextPane tp = topui.getTargetPane();
            tp.getDocument().insertString(tp.getDocument().getLength(), " Welt", null);
            manager().next();
            tp.getDocument().insertString(0, "Guten Tag.", null);
            manager().endTranslation();
        });
        XLIFF saved = XLIFF.load(f);
        assertEquals("Hallo. Welt", saved.getUnits().get(0).getTarget());
        assertFalse(Files.readString(f.toPath()).contains("m:match=")); // an edited target is no longer a match
        assertEquals("Guten Tag.", saved.getUnits().get(1).getTarget());
    }

    @Test
    void memoryMatchesShowScoreAndOrigin() throws Exception {
        File tmx = dir.resolve("mem.tmx").toFile();
        XLIFF.createTMX(tmx, "en", "de", List.of("Hello!", "Hello."), List.of("Hallo da.", "Hallo!"));
        onEdt(() -> {
            Memory m = topui.getMemoryView().createSegmentsMemory(false);
            m.setMainView(topui);
            m.setPath(tmx.getPath());
            topui.getResourceLoader().addSegmentMemory(tmx.getPath()); // listed on the dashboard
            topui.getResourceLoader().prepareLoaderMemories(Set.of(m));
        });
        open();
        onEdt(() -> {
            MatchBoard mb = topui.getMatchBoard();
            String html = mb.board.getText();
            assertTrue(html.contains("100%"), html);
            assertTrue(html.contains("Hallo!") && html.contains("mem.tmx"), html);
            assertTrue(html.indexOf("Hallo!") < html.indexOf("Hallo da."), "best match first");
            mb.setMTMatch("Hallo AI.", "Claude", "AI");
            assertTrue(mb.board.getText().contains("Hallo AI."));
            manager().next(); // a new unit empties the board
            assertFalse(mb.board.getText().contains("Hallo AI."));
            topui.getResourceLoader().clearLastSessionResources();
        });
    }

    @Test
    void prompterOffersTheReplysPhrases() throws Exception {
        open();
        Prompter p = topui.getSourceView().getPrompter();
        JTextPane tp = topui.getTargetPane();
        onEdt(() -> {
            p.getMTPhrases("Der Hund schläft, die Katze nicht.");
            tp.setText("Der ");
            tp.getDocument().insertString(4, "H", null);
            tp.getDocument().insertString(5, "u", null); // typed
        });
        onEdt(() -> {
            List<String> offered = new ArrayList<>();
            for (int i = 0; i < p.list.getModel().getSize(); i++) {
                offered.add(p.list.getModel().getElementAt(i));
            }
            assertEquals(List.of("Hund", "Hund schläft"), offered);
            p.list.setSelectedIndex(1);
            p.accept();
            assertEquals("Der Hund schläft", tp.getText());
            manager().next(); // the phrases belonged to the unit left
            assertTrue(p.complete("Hu").isEmpty());
        });
    }
}
