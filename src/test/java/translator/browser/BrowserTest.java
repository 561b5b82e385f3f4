package translator.browser;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.awt.Window;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * A WebPane in a window shows pages served on 127.0.0.1.
 */
class BrowserTest {

    private static HttpServer server;
    private static String base;
    private static volatile String userAgent;
    private JFrame frame;
    private WebPane pane;

    @BeforeAll
    static void start() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException running) {
            // started by an earlier test
        }
        Platform.setImplicitExit(false);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            userAgent = ex.getRequestHeaders().getFirst("User-Agent");
            String name = ex.getRequestURI().getPath().substring(1);
            byte[] body = ("<html><head><title>" + name + "</title></head><body><p>top</p>"
                    + "<div style='height:3000px'></div><p>the needle here</p><div style='height:3000px'></div>"
                    + "</body></html>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    private void open(String url) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            pane = new WebPane(url);
            frame = new JFrame();
            frame.add(pane);
            frame.setSize(600, 400);
            frame.setVisible(true);
        });
    }

    private static <T> T fx(Callable<T> task) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(task.call());
            } catch (Exception e) {
                f.completeExceptionally(e);
            }
        });
        return f.get(10, TimeUnit.SECONDS);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    private void waitLoaded(String url) throws Exception {
        waitFor(() -> url.equals(pane.getBrowser().getLocation()));
        waitFor(() -> {
            try {
                // the pages' title is their name
                return fx(() -> pane.getBrowser().getEngine().getLoadWorker().getState()
                        == javafx.concurrent.Worker.State.SUCCEEDED
                        && url.endsWith("/" + pane.getBrowser().getEngine().getTitle()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private Object js(String script) throws Exception {
        return fx(() -> pane.getBrowser().getEngine().executeScript(script));
    }

    @Test
    void loadsPageWithoutJavaFXTokenAndReportsTitle() throws Exception {
        open(base + "a");
        waitLoaded(base + "a");
        assertNotNull(userAgent);
        assertFalse(userAgent.contains("JavaFX"), userAgent);
        CompletableFuture<String> title = new CompletableFuture<>();
        pane.getBrowser().addTitleChangeListener(new Callback.EDT<String>() {
            @Override protected void callImpl(String t) {
                if (t != null && SwingUtilities.isEventDispatchThread())
                    title.complete(t);
            }
            @Override protected void callImplHTML(String t) { title.complete("html:" + t); }
        });
        pane.load(base + "b");
        assertEquals("b", title.get(10, TimeUnit.SECONDS));
    }

    @Test
    void findHighlightsAndScrolls() throws Exception {
        open(base + "a");
        pane.findInPage("NEEDLE", false);   // found ignoring case while the page still loads
        waitFor(() -> {
            try {
                return "needle".equals(js("window.getSelection().toString()"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(((Number) js("window.scrollY")).intValue() > 2000);
        js("window.scrollTo(0, 0)");
        pane.findAndFrame("top", true);   // back from the needle to "top"
        waitFor(() -> {
            try {
                return "top".equals(js("window.getSelection().toString()"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    void backForwardAndZoom() throws Exception {
        open(base + "a");
        waitLoaded(base + "a");
        pane.load(base + "b");
        waitLoaded(base + "b");
        pane.goForward();   // nothing ahead: stays
        pane.goBack();
        waitLoaded(base + "a");
        pane.goForward();
        waitLoaded(base + "b");

        double scale = fx(() -> pane.getBrowser().getWebView().getFontScale());
        pane.zoomUp();
        assertEquals(scale + .1, fx(() -> pane.getBrowser().getWebView().getFontScale()), 1e-9);
        pane.zoomDown();
        assertEquals(scale, fx(() -> pane.getBrowser().getWebView().getFontScale()), 1e-9);
    }

    @Test
    void loadErrorShowsDialog() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/gone";
        open(url);
        Dialog[] shown = new Dialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing() && "Loading error...".equals(((Dialog) w).getTitle()))
                    shown[0] = (Dialog) w;
            return shown[0] != null;
        });
        JOptionPane option = (JOptionPane) ((javax.swing.JDialog) shown[0]).getContentPane().getComponent(0);
        assertTrue(option.getMessage().toString().startsWith(url + "\n"), option.getMessage().toString());
        SwingUtilities.invokeLater(() -> shown[0].dispose());
    }

    @Test
    void disposeLeavesNoPage() throws Exception {
        open(base + "a");
        waitLoaded(base + "a");
        int[] titles = new int[1];
        pane.getBrowser().addTitleChangeListener(new Callback.EDT<String>() {
            @Override protected void callImpl(String t) { titles[0]++; }
            @Override protected void callImplHTML(String t) { titles[0]++; }
        });
        pane.disposeComponent();
        waitFor(() -> pane.getJFXPanel().getScene() == null);
        pane.load(base + "b");
        waitLoaded(base + "b");
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(0, titles[0]);
    }
}
