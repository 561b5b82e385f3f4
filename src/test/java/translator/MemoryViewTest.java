/*
 * One MainView, created but not shown, works over a memory database folder under target that is
 * emptied before the tests. One test creates a new TMX memory file and checks its contents, what
 * loading it back gives and the recent-memories list; the other creates a database table through
 * an input dialog, imports TMX files into tables, and searches one table, reading the result from
 * the match board. Helpers find the first component of a type in a container, read the match
 * board's text, and answer an input dialog from a background thread.
 */
package translator;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import translator.database.DatabaseView;
import translator.tmx.Memory;
import translator.tmx.MemoryTest;

class MemoryViewTest {

    static MainView topui;
    @TempDir Path dir;

    @BeforeAll static void window() throws Exception {
        // Files left by an earlier run are deleted so table names and import counts start from
        // nothing; listFiles gives only the folder's direct entries.
        File db = new File("target/test-memory-db");
        if(db.isDirectory()) {
            for(File f : db.listFiles()) {
                f.delete();
            }
        }
        // The database folder must be set before the window exists, since the database view
        // belongs to it.
        AppPreferences.databaseDirectory = db.getAbsolutePath();
        AppPreferences.fileSLang = "en";
        AppPreferences.fileTLang = "de";
        // The window is only built, not shown; the input dialogs the tests answer are found as
        // showing dialogs of their own.
        SwingUtilities.invokeAndWait(() -> topui = new MainView());
    }

    /** The text the match board shows. */
    static String board() {
        // Reads the first editor pane found inside the match board; tests look for words in it
        // with contains, not by equality.
        return find(topui.getMatchBoard(), JEditorPane.class).getText();
    }

    /**
     * Depth-first over the children only, never testing c itself; returns null when no descendant
     * has the type.
     */
    static <T> T find(Container c, Class<T> type) {
        for(Component k : c.getComponents()) {
            if(type.isInstance(k)) {
                return type.cast(k);
            }
            if(k instanceof Container) {
                T t = find((Container)k, type);
                if(t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Answers the next input dialog with the text, as a user would. */
    static void answer(String text) {
        // Runs on its own thread because the input dialog is modal and blocks whoever called
        // makeTable on the event thread; it polls 200 times, 50 ms apart, about 10 seconds, then
        // stops quietly.
        new Thread(() -> {
            for(int i = 0; i < 200; i++) {
                for(Window w : Window.getWindows()) {
                    // Only a showing JDialog that contains an option pane counts as the dialog to
                    // answer.
                    JOptionPane p = w instanceof JDialog && w.isShowing() ? find((JDialog)w, JOptionPane.class) : null;
                    if(p != null) {
                        SwingUtilities.invokeLater(() -> {
                            // Setting the input value and then OK as the pane's value closes the
                            // dialog as if OK had been pressed, so the input dialog returns this
                            // text.
                            p.setInputValue(text);
                            p.setValue(JOptionPane.OK_OPTION);
                        });
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch(InterruptedException ex) {
                    // An interrupt ends the search without answering.
                    return;
                }
            }
        }).start();
    }

    @Test void newMemoryWritesAnEmptyTmxAndJoinsTheDashboard() throws Exception {
        MemoryView view = topui.getMemoryView();
        File f = dir.resolve("Fresh").toFile();
        Memory[] m = new Memory[1];
        SwingUtilities.invokeAndWait(() -> {
            topui.getTabView().restartDashboard();
            // The path is given without an extension; the memory is expected at the same name with
            // .tmx added.
            m[0] = view.createNewMemory(f, false);
        });
        String path = dir.resolve("Fresh.tmx").toString();
        assertEquals(path, m[0].getPath());
        // The new file takes its source language from fileSLang, en here.
        assertTrue(Files.readString(Path.of(path)).contains("srclang=\"en\""));
        Memory back = new Memory();
        back.setPath(path);
        back.load();
        assertTrue(back.getUnits().isEmpty());
        assertTrue(topui.getResourceLoader().getLastSegmentMemories().contains(path));
    }

    @Test void totalRecallTablesTakeTmxImportsAndAreSearched() throws Exception {
        DatabaseView db = topui.getDatabaseView();
        db.connect();
        // The answering thread starts before makeTable, which asks for the table name in a modal
        // dialog.
        answer("Clients");
        SwingUtilities.invokeAndWait(db::makeTable);
        assertTrue(db.getTableNames().contains("Clients"));

        Memory tmx = new Memory();
        tmx.setPath(MemoryTest.tmx(dir, "a.tmx", "en", "de", "Good morning", "Guten Morgen", "Good night", "Gute Nacht").getPath());
        tmx.load();
        // Both units of a.tmx go into a new table Greetings; the number returned is the count of
        // units added.
        assertEquals(2, db.importMemory(tmx, "Greetings", true));
        // merging adds only the units the table lacks
        Memory more = new Memory();
        more.setPath(MemoryTest.tmx(dir, "b.tmx", "en", "de", "Good night", "Gute Nacht", "Good evening", "Guten Abend").getPath());
        more.load();
        // Clients, still empty, takes both units of b.tmx, while Greetings already has Good night
        // and gains only Good evening.
        assertEquals(2, db.importMemory(more, "Clients", false));
        assertEquals(1, db.importMemory(more, "Greetings", false));
        // A table name holding a double quote is refused with an exception.
        assertThrows(IllegalArgumentException.class, () -> db.createTable("bad\"name"));

        MemoryView view = topui.getMemoryView();
        SwingUtilities.invokeAndWait(() -> {
            // The file memories are emptied, so a match can only come from the Greetings table.
            view.setMemories(List.of());
            view.setTotalRecallMemory(view.createTotalRecallMemory(List.of("Greetings")));
            topui.getMatchBoard().clear();
            view.search("Good evening");
        });
        assertTrue(board().contains("Guten Abend"));
        // The match board names the table the match came from.
        assertTrue(board().contains("Greetings"));
    }
}
