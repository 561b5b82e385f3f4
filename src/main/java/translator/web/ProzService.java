package translator.web;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.json.JSONArray;
import org.json.JSONObject;

import translator.AppPreferences;
import translator.MainView;

/**
 * The ProZ service: sign-in, its tab, and the "what I'm working on" (WIWO) window, whose posts
 * come from GET {base}/v2/wiwo as {posts:[{id, name, message, time, source_language,
 * target_language}]} and are added with POST {base}/v2/wiwo {message, source_language,
 * target_language}.
 */
public class ProzService {

    private static final String NAME = "ProZ.com";

    private final MainView topui;
    final ServiceLogin login;
    /**
     * Whether the tab is in the tab view; the panel itself is built once and kept after the tab
     * closes.
     */
    private boolean viewShown = false;
    /**
     * Set when the WIWO window is asked for without a token; signedIn opens the window and clears
     * the flag.
     */
    private boolean wiwoPending = false;

    private JPanel view;
    private JLabel statusLabel;
    private JButton signInButton;

    JDialog wiwoFrame;
    /**
     * One model for both lists, so a reload shows in the tab and in the window.
     */
    final DefaultListModel<ProzWIWOPost> posts = new DefaultListModel<>();
    /**
     * Each list has its own field and message line, so a failure shows where it was asked.
     */
    final JTextField postField = new JTextField();
    final JLabel wiwoMessage = new JLabel(" ");
    final JTextField tabField = new JTextField();
    final JLabel tabMessage = new JLabel(" ");

    public ProzService(MainView topui) {
        this.topui = topui;
        login = new ServiceLogin(topui, NAME, () -> AppPreferences.prozBaseURL + "/v2/login", this::signedIn);
    }

    public void showLoginFrame() {
        login.show();
    }

    /**
     * After sign-in the tab shows the user and the posts, and a WIWO window asked for before it
     * opens now.
     */
    private void signedIn() {
        createView();
        // Loaded with the tab's field and message line, so a failure shows on the tab.
        loadPosts(null, tabField, tabMessage);
        if (wiwoPending) {
            // Cleared first, so each request opens the window once.
            wiwoPending = false;
            activateWiwo();
        }
    }

    /**
     * Adds the service tab (sign-in state, the WIWO button, a close button, and the posts with a
     * field to post one) to the tab view, once.
     */
    public void createView() {
        if (view == null) {
            JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
            statusLabel = new JLabel();
            signInButton = new JButton(ServiceLogin.text("SIGN IN"));
            signInButton.addActionListener(e -> showLoginFrame());
            JButton wiwoButton = new JButton(ServiceLogin.text("WHAT I AM WORKING ON"));
            wiwoButton.addActionListener(e -> activateWiwo());
            bar.add(statusLabel);
            bar.add(signInButton);
            bar.add(wiwoButton);
            JButton closeButton = new JButton(ServiceLogin.text("CLOSE"));
            closeButton.addActionListener(e -> closeResource());
            bar.add(closeButton);
            view = new JPanel(new BorderLayout());
            view.add(bar, BorderLayout.NORTH);
            view.add(postsPanel(tabField, tabMessage), BorderLayout.CENTER);
        }
        // Refreshed on every call, also when the panel was built earlier.
        String user = login.getUserName();
        statusLabel.setText(user == null ? ServiceLogin.text("NOT SIGNED IN")
                : ServiceLogin.text("SIGNED IN AS") + " " + user);
        signInButton.setVisible(user == null);
        // Checked apart from view == null, since closing removes the tab but keeps the panel for
        // reuse.
        if (!viewShown) {
            topui.getTabView().addTab(null, NAME, view);
            viewShown = true;
        }
    }

    /**
     * The posts (shared by the tab and the WIWO window) above the field to post one and the line
     * for the service's error text.
     */
    private JPanel postsPanel(JTextField field, JLabel message) {
        JList<ProzWIWOPost> list = new JList<>(posts);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index,
                    boolean selected, boolean focus) {
                ProzWIWOPost p = (ProzWIWOPost) value;
                // Service texts are escaped because the label renders HTML, so markup in a name or
                // message shows as text.
                String text = "<html><b>" + escape(p.getName()) + "</b> &nbsp; " + p.getTime()
                        + " &nbsp; " + escape(p.getSourceLanguage()) + " &gt; " + escape(p.getTargetLanguage())
                        + "<br>" + escape(p.getMessage()) + "</html>";
                // The HTML string is passed as the value, so the default renderer shows it with
                // the usual selection colors.
                JLabel label = (JLabel) super.getListCellRendererComponent(l, text, index, selected, focus);
                label.setBorder(new EmptyBorder(4, 6, 4, 6));
                return label;
            }
        });
        field.addActionListener(e -> sendPost(field, message));
        JButton postButton = new JButton(ServiceLogin.text("POST"));
        postButton.addActionListener(e -> sendPost(field, message));
        message.setForeground(Color.RED);
        JPanel south = new JPanel(new BorderLayout(6, 6));
        south.add(field, BorderLayout.CENTER);
        south.add(postButton, BorderLayout.EAST);
        south.add(message, BorderLayout.SOUTH);
        JPanel panel = new JPanel(new BorderLayout(6, 6));
        panel.setBorder(new EmptyBorder(8, 8, 8, 8));
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        panel.add(south, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Opens the WIWO window and loads the posts; without a token it asks for the sign-in first.
     */
    public void activateWiwo() {
        if (login.getToken() == null) {
            wiwoPending = true;
            showLoginFrame();
            return;
        }
        // Built once; after closing, the same dialog is shown again.
        if (wiwoFrame == null) {
            wiwoFrame = new JDialog(topui, NAME + " - " + ServiceLogin.text("WHAT I AM WORKING ON"), false);
            wiwoFrame.setContentPane(postsPanel(postField, wiwoMessage));
            wiwoFrame.setSize(new Dimension(460, 420));
            wiwoFrame.setLocationRelativeTo(topui);
        }
        wiwoFrame.setVisible(true);
        // Reloaded each time the window is shown.
        loadPosts(null, postField, wiwoMessage);
    }

    /**
     * Posts the message (when not null) and reloads the list, off the event thread; the
     * service's error text shows under the field that asked.
     */
    private void loadPosts(String message, JTextField field, JLabel label) {
        // Read here on the event thread, so the request and the "mine" flags use the sign-in as it
        // was at the call.
        String token = login.getToken();
        String user = login.getUserName();
        new SwingWorker<List<ProzWIWOPost>, Void>() {
            @Override
            protected List<ProzWIWOPost> doInBackground() throws IOException {
                String url = AppPreferences.prozBaseURL + "/v2/wiwo";
                if (message != null) {
                    JSONObject body = new JSONObject().put("message", message)
                            .put("source_language", AppPreferences.fileSLang)
                            .put("target_language", AppPreferences.fileTLang);
                    // The POST reply is not used; the list comes from the GET that follows. A
                    // failed POST skips the GET.
                    ServiceLogin.request("POST", url, token, body);
                }
                // A reply without "posts" throws a JSONException, which reaches done() like an
                // IOException.
                JSONArray array = ServiceLogin.request("GET", url, token, null).getJSONArray("posts");
                List<ProzWIWOPost> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(toPost(array.getJSONObject(i), user));
                }
                return list;
            }

            @Override
            protected void done() {
                try {
                    List<ProzWIWOPost> list = get();
                    // Replaced only on success; a failed load keeps the previous posts.
                    posts.clear();
                    posts.addAll(list);
                    label.setText(" ");
                    if (message != null) {
                        // Cleared only after a successful post, so a failed one keeps the text to
                        // send again.
                        field.setText("");
                    }
                } catch (ExecutionException ex) {
                    label.setText(ex.getCause().getMessage());
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
    }

    private void sendPost(JTextField field, JLabel label) {
        // A message of only spaces is not sent.
        String message = field.getText().trim();
        if (!message.isEmpty()) {
            loadPosts(message, field, label);
        }
    }

    private static ProzWIWOPost toPost(JSONObject o, String user) {
        ProzWIWOPost post = new ProzWIWOPost();
        post.setWiwoID(o.optString("id"));
        post.setName(o.optString("name"));
        post.setMessage(o.optString("message"));
        post.setTime(o.optString("time"));
        post.setSourceLanguage(o.optString("source_language"));
        post.setTargetLanguage(o.optString("target_language"));
        // Compared with the name typed at sign-in.
        post.setMine(post.getName().equals(user));
        return post;
    }

    private static String escape(String s) {
        // "&" goes first, so the entities added after are not escaped again: "<" gives "&lt;", not
        // "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Closes the tab, the windows and the sign-in; the dashboard reads prozUIClosed to bring the
     * tab back. A service turned off on the dashboard is dropped, so that checking its box again
     * turns it on anew.
     */
    public void closeResource() {
        // Only the exact value "Proz" keeps this instance; otherwise it is dropped and the rest of
        // the cleanup here is skipped.
        if (!"Proz".equals(AppPreferences.webServiceProz) && topui.getResourceView().getProzService() == this) {
            topui.getResourceView().setProzService("");
            return;
        }
        if (viewShown) {
            topui.getTabView().removeTab(NAME);
            viewShown = false;
        }
        if (wiwoFrame != null) {
            // Disposed but kept, so a later activateWiwo shows the same dialog again.
            wiwoFrame.dispose();
        }
        posts.clear();
        // Cleared so a later sign-in does not open the window unasked.
        wiwoPending = false;
        login.close();
        AppPreferences.prozUIClosed = true;
    }
}
