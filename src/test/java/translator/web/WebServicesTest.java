/*
 * Drives the ProZ.com and TM-Town clients of one MainView against a local HTTP server answered by
 * WebServicesStub, which also serves two files from a temporary folder as TM-Town documents. The
 * server starts once on a free port and both base URLs in AppPreferences point at it, so every
 * test shares the server, the window and those preferences. Swing work goes through onEdt. Results
 * that arrive over HTTP are awaited with waitFor, which polls its condition on the event thread.
 * signIn only fills and clicks the login form, leaving any waiting to the caller.
 */
package translator.web;

import static org.junit.jupiter.api.Assertions.*;
import static translator.MainViewTest.find;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.WebServicesStub;
import translator.AppPreferences;
import translator.MainView;
import translator.xliff.XLIFF;

class WebServicesTest {

    static HttpServer server;
    static MainView topui;
    static String base;

    @BeforeAll
    static void start(@TempDir Path docs) throws Exception {
        // The sizes matter below: contract.docx holds 3 bytes and manual.odt 7, the size the
        // TM-Town test reads back.
        Files.writeString(docs.resolve("contract.docx"), "one");
        Files.writeString(docs.resolve("manual.odt"), "two two");
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        WebServicesStub.register(server, docs.toFile());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        AppPreferences.prozBaseURL = base;
        AppPreferences.tmtownBaseURL = base;
        // MainView is built on the event thread and kept for all tests; stop disposes of it there
        // too.
        topui = onEdt(MainView::new);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop(0);
        SwingUtilities.invokeAndWait(topui::dispose);
    }

    /**
     * Runs the callable on the event thread and hands back its value. invokeAndWait takes a
     * Runnable, which cannot throw checked exceptions, so any Exception is kept and rethrown on
     * the calling thread.
     */
    static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Exception ex) {
                error.set(ex);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 200 checks 50 ms apart, about 10 seconds, before the test fails.
        for (int i = 0; i < 200; i++) {
            if (onEdt(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not reached");
    }

    /**
     * Returns once the click has run on the event thread; the server's reply may still be pending,
     * hence the waitFor calls after it.
     */
    static void signIn(ServiceLogin login, String name, String password) throws Exception {
        onEdt(() -> {
            login.nameField.setText(name);
            login.passwordField.setText(password);
            login.signInButton.doClick();
            return null;
        });
    }

    @Test
    void prozSignInListsPostsAndPostsOne() throws Exception {
        // A second user, bob, signs in and posts straight over HTTP, so ann's list starts with one
        // post that is not hers.
        String bob = ServiceLogin.request("POST", base + "/v2/login", null,
                new JSONObject().put("name", "bob").put("password", "x")).getString("token");
        ServiceLogin.request("POST", base + "/v2/wiwo", bob, new JSONObject().put("message", "Proofreading a manual"));

        ProzService proz = new ProzService(topui);
        onEdt(() -> { proz.activateWiwo(); return null; }); // asks for the sign-in first
        assertTrue(proz.login.frame.isVisible());
        signIn(proz.login, "ann", "secret");
        // The window opens and the list fills only after the sign-in request has been answered.
        waitFor(() -> proz.wiwoFrame != null && proz.wiwoFrame.isVisible() && proz.posts.size() == 1);
        // the ProZ tab lists the same posts as the window
        JList<?> tabList = onEdt(() -> find(topui.getTabView().getComponentAt(
                topui.getTabView().indexOfTab("ProZ.com")), JList.class, l -> true));
        // Same model object: the tab and the window show one list.
        assertSame(proz.posts, tabList.getModel());
        ProzWIWOPost first = proz.posts.get(0);
        assertEquals("bob", first.getName());
        assertFalse(first.isMine());
        // The time reads as two-digit hours and minutes, a capitalised three-letter word, then two
        // digits.
        assertTrue(first.getTime().matches("\\d\\d:\\d\\d [A-Z][a-z][a-z] \\d\\d"), first.getTime());

        // The angle brackets must come back verbatim, and posting with Enter must clear the field.
        onEdt(() -> { proz.postField.setText("Translating a <contract>"); proz.postField.postActionEvent(); return null; });
        waitFor(() -> proz.posts.size() == 2);
        // The new post comes first in the list.
        ProzWIWOPost mine = proz.posts.get(0);
        assertEquals("Translating a <contract>", mine.getMessage());
        assertTrue(mine.isMine());
        assertEquals("", proz.postField.getText());
        onEdt(() -> { proz.closeResource(); return null; });
    }

    @Test
    void prozBoxClosesAndBringsBackTheService(@TempDir Path dir) throws Exception {
        File xlf = dir.resolve("a.xlf").toFile();
        // A one-unit project is put at the head of the recent list so that the dashboard's
        // open-recent button below opens it.
        XLIFF.create(xlf, "a.txt", "plaintext", "en", "de", List.of("One."), Map.of());
        topui.getResourceLoader().getLastProjects().add(0, xlf.getPath());
        checkProz(true);
        ProzService proz = topui.getResourceView().getProzService();
        signIn(proz.login, "ann", "secret");
        waitFor(() -> topui.getTabView().indexOfTab("ProZ.com") != -1);
        // the tab's Close button closes it; unchecking the box brings it back
        onEdt(() -> { find(topui.getTabView().getComponentAt(topui.getTabView().indexOfTab("ProZ.com")), JButton.class, b -> b.getText().equals(ServiceLogin.text("CLOSE"))).doClick(); return null; });
        assertEquals(-1, topui.getTabView().indexOfTab("ProZ.com"));
        assertTrue(AppPreferences.prozUIClosed);
        checkProz(false);
        assertNotEquals(-1, topui.getTabView().indexOfTab("ProZ.com"));
        // a project started with the box unchecked drops the service
        onEdt(() -> { find(topui.getMainPanel(), JButton.class, b -> "DashboardOpenRecent".equals(b.getName())).doClick(); return null; });
        assertNull(topui.getResourceView().getProzService());
        assertEquals(-1, topui.getTabView().indexOfTab("ProZ.com"));
        // checked again, it is on anew and stays checked on the next dashboard
        assertFalse(checkProz(true));
        signIn(topui.getResourceView().getProzService().login, "ann", "secret");
        waitFor(() -> topui.getTabView().indexOfTab("ProZ.com") != -1);
        assertTrue(checkProz(true));
        onEdt(() -> { topui.getWorkflowView().getWorkflowManager().endTranslation(); return null; });
    }

    /** Sets the ProZ box of a new dashboard; true when it was checked already. */
    static boolean checkProz(boolean checked) throws Exception {
        return onEdt(() -> {
            // Each call builds a new dashboard, so the box is looked up again by its component
            // name.
            topui.getTabView().restartDashboard();
            JCheckBox box = find(topui.getTabView().getDashboard(), JCheckBox.class, c -> "API: ProZ.com".equals(c.getName()));
            boolean was = box.isSelected();
            box.setSelected(checked);
            return was;
        });
    }

    @Test
    void emptyNameIsRefused() throws Exception {
        TMTown tmtown = new TMTown(topui);
        onEdt(() -> { tmtown.showLoginFrame(); return null; });
        // A name of spaces counts as empty. The asserts follow the click with no waiting, so the
        // refusal must happen within the click on the event thread.
        signIn(tmtown.login, "  ", "secret");
        assertEquals(ServiceLogin.text("PLEASE ENTER YOUR USER NAME."), tmtown.login.messageLabel.getText());
        assertNull(tmtown.login.getToken());
        assertTrue(tmtown.login.frame.isVisible());
        onEdt(() -> { tmtown.closeResource(); return null; });
    }

    @Test
    void tmtownSignInShowsDocumentsInTheDashboard() throws Exception {
        onEdt(() -> { topui.getTabView().restartDashboard(); return null; });
        // The preference is set first, and setTMTownService is expected to show the login window
        // at once.
        AppPreferences.webServiceTMTown = "TMTown";
        onEdt(() -> { topui.getResourceView().setTMTownService("TMTown"); return null; });
        TMTown tmtown = topui.getResourceView().getTMTownService();
        assertTrue(tmtown.login.frame.isVisible());
        signIn(tmtown.login, "ann", "secret");
        // Rows hold name then size: contract.docx comes first, and manual.odt's 7 bytes sit in row
        // 1, column 1, as a Long.
        waitFor(() -> tmtown.documents.getRowCount() == 2);
        assertEquals("contract.docx", tmtown.documents.getValueAt(0, 0));
        assertEquals(7L, tmtown.documents.getValueAt(1, 1));

        // the dashboard was rebuilt with the documents tab; a new dashboard takes it over
        onEdt(() -> { topui.getTabView().restartDashboard(); return null; });
        JTabbedPane tabs = onEdt(() -> find(topui.getTabView().getDashboard(), JTabbedPane.class, t -> t.indexOfTab("TM-Town Resources") != -1));
        assertEquals(tmtown.getTMTownDocumentsView(), tabs.getComponentAt(tabs.indexOfTab("TM-Town Resources")));
        // An empty name switches TM-Town off, and its documents view must then be detached from
        // the dashboard.
        onEdt(() -> { topui.getResourceView().setTMTownService(""); return null; });
        AppPreferences.webServiceTMTown = "";
        assertNull(tmtown.getTMTownDocumentsView().getParent());
    }
}
