package translator.web;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.json.JSONException;
import org.json.JSONObject;

import translator.AppPreferences;
import translator.MainView;

/**
 * The sign-in window of a web service and the JSON requests made with the token it obtains.
 * The service answers POST {name, password} with {token}, or with an error status and {error}.
 */
class ServiceLogin {

    /**
     * One client for every service and request: 15 seconds to connect, and request() gives each
     * request 30 seconds.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15)).build();

    private final MainView topui;
    private final String title;
    private final Supplier<String> loginURL;
    private final Runnable onSignIn;
    /**
     * Null while not signed in; callers test getToken() for that.
     */
    private String token;
    private String userName;

    JDialog frame;
    JTextField nameField;
    JPasswordField passwordField;
    JLabel messageLabel;
    JButton signInButton;

    /**
     * onSignIn runs on the event thread after each successful sign-in. The URL is read at each
     * sign-in, so a changed base URL preference is used at once.
     */
    ServiceLogin(MainView topui, String title, Supplier<String> loginURL, Runnable onSignIn) {
        this.topui = topui;
        this.title = title;
        this.loginURL = loginURL;
        this.onSignIn = onSignIn;
    }

    static String text(String key) {
        // Looked up on each call, so texts made after a locale change use the new locale; an
        // unknown key throws MissingResourceException.
        return ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(key);
    }

    String getToken() {
        return token;
    }

    String getUserName() {
        return userName;
    }

    /**
     * Shows the small sign-in window, building it on first use.
     */
    void show() {
        if (frame == null) {
            frame = new JDialog(topui, title + " - " + text("SIGN IN"), false);
            nameField = new JTextField(18);
            passwordField = new JPasswordField(18);
            messageLabel = new JLabel(" ");
            messageLabel.setForeground(Color.RED);
            signInButton = new JButton(text("SIGN IN"));
            signInButton.addActionListener(e -> signIn());
            passwordField.addActionListener(e -> signIn());

            JPanel fields = new JPanel(new GridLayout(2, 2, 6, 6));
            fields.add(new JLabel(text("USER NAME")));
            fields.add(nameField);
            fields.add(new JLabel(text("PASSWORD")));
            fields.add(passwordField);
            JPanel south = new JPanel(new BorderLayout(6, 6));
            south.add(messageLabel, BorderLayout.CENTER);
            south.add(signInButton, BorderLayout.EAST);
            JPanel panel = new JPanel(new BorderLayout(6, 6));
            panel.setBorder(new EmptyBorder(10, 10, 10, 10));
            panel.add(fields, BorderLayout.CENTER);
            panel.add(south, BorderLayout.SOUTH);
            frame.setContentPane(panel);
            frame.getRootPane().setDefaultButton(signInButton);
            frame.pack();
            frame.setLocationRelativeTo(topui);
        }
        // A message from an earlier attempt is cleared each time the window shows.
        messageLabel.setText(" ");
        frame.setVisible(true);
        frame.toFront();
    }

    /**
     * Refuses an empty name with a message; otherwise asks the service for a token off the event
     * thread, and shows the service's error text when it refuses.
     */
    void signIn() {
        String name = nameField.getText().trim();
        String password = new String(passwordField.getPassword());
        if (name.isEmpty()) {
            messageLabel.setText(text("PLEASE ENTER YOUR USER NAME."));
            return;
        }
        messageLabel.setText(" ");
        // Disabled while the request runs, so a click cannot start a second one; done() enables it
        // again either way.
        signInButton.setEnabled(false);
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws IOException {
                JSONObject body = new JSONObject().put("name", name).put("password", password);
                // A reply without "token" throws a JSONException, shown in the window like any
                // other failure.
                return request("POST", loginURL.get(), null, body).getString("token");
            }

            @Override
            protected void done() {
                signInButton.setEnabled(true);
                try {
                    // get() comes first, so a failure leaves the token and user name as they were.
                    token = get();
                    userName = name;
                    // Only the password is cleared; the name stays for the next sign-in.
                    passwordField.setText("");
                    frame.setVisible(false);
                    // Runs after the token is set, so the callback sees the signed-in state.
                    onSignIn.run();
                } catch (ExecutionException ex) {
                    messageLabel.setText(ex.getCause().getMessage());
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
    }

    /**
     * Closes the window and forgets the token.
     */
    void close() {
        if (frame != null) {
            frame.dispose();
        }
        // The user name goes too, so the services show "not signed in".
        token = null;
        userName = null;
    }

    /**
     * Sends one JSON request (body may be null) and returns the JSON reply. An error status
     * becomes an IOException with the service's "error" text.
     */
    static JSONObject request(String method, String url, String token, JSONObject body) throws IOException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json");
        // No header without a token, as for the sign-in request itself.
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        if (body != null) {
            builder.header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofString(body.toString()));
        } else {
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        }
        HttpResponse<String> response;
        try {
            response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored before the interruption is reported as an
            // IOException.
            throw new IOException(ex);
        }
        int status = response.statusCode();
        JSONObject json;
        try {
            // A blank body, as of a 204 reply, gives an empty object; a body that is not JSON
            // fails with the status and URL, whatever the status.
            json = response.body().isBlank() ? new JSONObject() : new JSONObject(response.body());
        } catch (JSONException ex) {
            throw new IOException("HTTP " + status + ": " + url, ex);
        }
        if (status >= 300) {
            // The default client follows no redirects, so 3xx replies also end here; without an
            // "error" field the text is "HTTP 404: " and the URL, for example.
            throw new IOException(json.optString("error", "HTTP " + status + ": " + url));
        }
        return json;
    }
}
