package translator.web;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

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

class WebServicesTest {

    static HttpServer server;
    static MainView topui;
    static String base;

    @BeforeAll
    static void start(@TempDir Path docs) throws Exception {
        Files.writeString(docs.resolve("contract.docx"), "one");
        Files.writeString(docs.resolve("manual.odt"), "two two");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        WebServicesStub.register(server, docs.toFile());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        AppPreferences.prozBaseURL = base;
        AppPreferences.tmtownBaseURL = base;
        topui = onEdt(MainView::new);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop(0);
        SwingUtilities.invokeAndWait(topui::dispose);
    }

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
        for (int i = 0; i < 200; i++) {
            if (onEdt(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not reached");
    }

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
        String bob = ServiceLogin.request("POST", base + "/v2/login", null,
                new JSONObject().put("name", "bob").put("password", "x")).getString("token");
        ServiceLogin.request("POST", base + "/v2/wiwo", bob, new JSONObject().put("message", "Proofreading a manual"));

        ProzService proz = new ProzService(topui);
        onEdt(() -> { proz.activateWiwo(); return null; }); // asks for the sign-in first
        assertTrue(proz.login.frame.isVisible());
        signIn(proz.login, "ann", "secret");
        waitFor(() -> proz.wiwoFrame != null && proz.wiwoFrame.isVisible() && proz.posts.size() == 1);
        // the ProZ tab lists the same posts as the window
        JList<?> tabList = onEdt(() -> find((Container) topui.getTabView().getComponentAt(
                topui.getTabView().indexOfTab("ProZ.com")), JList.class));
        assertSame(proz.posts, tabList.getModel());
        ProzWIWOPost first = proz.posts.get(0);
        assertEquals("bob", first.getName());
        assertFalse(first.isMine());
        assertTrue(first.getTime().matches("\\d\\d:\\d\\d [A-Z][a-z][a-z] \\d\\d"), first.getTime());

        onEdt(() -> { proz.postField.setText("Translating a <contract>"); proz.postField.postActionEvent(); return null; });
        waitFor(() -> proz.posts.size() == 2);
        ProzWIWOPost mine = proz.posts.get(0);
        assertEquals("Translating a <contract>", mine.getMessage());
        assertTrue(mine.isMine());
        assertEquals("", proz.postField.getText());
        onEdt(() -> { proz.closeResource(); return null; });
    }

    @Test
    void closeResourceClosesTheProzView() throws Exception {
        ProzService proz = new ProzService(topui);
        AppPreferences.prozUIClosed = false;
        onEdt(() -> { proz.createView(); return null; });
        assertTrue(topui.getTabView().indexOfTab("ProZ.com") != -1);
        onEdt(() -> { proz.closeResource(); return null; });
        assertEquals(-1, topui.getTabView().indexOfTab("ProZ.com"));
        assertTrue(AppPreferences.prozUIClosed);
    }

    @Test
    void emptyNameOrPasswordIsRefused() throws Exception {
        TMTown tmtown = new TMTown(topui);
        onEdt(() -> { tmtown.showLoginFrame(); return null; });
        signIn(tmtown.login, "  ", "secret");
        assertEquals(ServiceLogin.text("PLEASE ENTER YOUR USER NAME."), tmtown.login.messageLabel.getText());
        signIn(tmtown.login, "ann", "");
        waitFor(() -> tmtown.login.messageLabel.getText().equals("Name and password are required."));
        assertNull(tmtown.login.getToken());
        assertTrue(tmtown.login.frame.isVisible());
        onEdt(() -> { tmtown.closeResource(); return null; });
    }

    @Test
    void tmtownSignInShowsDocumentsInTheDashboard() throws Exception {
        onEdt(() -> { topui.getTabView().restartDashboard(); return null; });
        AppPreferences.webServiceTMTown = "TMTown";
        onEdt(() -> { topui.getResourceView().setTMTownService("TMTown"); return null; });
        TMTown tmtown = topui.getResourceView().getTMTownService();
        assertTrue(tmtown.login.frame.isVisible());
        signIn(tmtown.login, "ann", "secret");
        waitFor(() -> tmtown.documents.getRowCount() == 2);
        assertEquals("contract.docx", tmtown.documents.getValueAt(0, 0));
        assertEquals(7L, tmtown.documents.getValueAt(1, 1));

        // the dashboard was rebuilt with the documents tab; a new dashboard takes it over
        onEdt(() -> { topui.getTabView().restartDashboard(); return null; });
        JTabbedPane tabs = onEdt(() -> findTabs(topui.getTabView().getDashboard()));
        assertEquals(tmtown.getTMTownDocumentsView(), tabs.getComponentAt(tabs.indexOfTab("TM-Town Resources")));
        onEdt(() -> { topui.getResourceView().setTMTownService(""); return null; });
        AppPreferences.webServiceTMTown = "";
        assertNull(tmtown.getTMTownDocumentsView().getParent());
    }

    static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            T t = type.isInstance(child) ? type.cast(child) : child instanceof Container ? find((Container) child, type) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    static JTabbedPane findTabs(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTabbedPane && ((JTabbedPane) child).indexOfTab("TM-Town Resources") != -1) {
                return (JTabbedPane) child;
            }
            if (child instanceof Container) {
                JTabbedPane found = findTabs((Container) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
