package translator.ai;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP part shared by the three AI service clients: one JSON POST at a time, the service's
 * error text kept for getError, and the open connection dropped by closeConnection.
 */
class AIConnection {

    private HttpURLConnection connection;
    private String error;

    /**
     * The instruction sent with every chat request. Outside chat mode the reply goes to the match
     * board and the target pane, so it must be the bare text; glossary terms become an
     * instruction to use them.
     */
    static String systemText(String terms, boolean chatMode) {
        String s;
        if (chatMode) {
            s = "You are an assistant of a translator.";
        } else {
            s = "Reply only with the requested text, without comments or quotation marks.";
        }
        // Null or empty terms add no instruction.
        if (terms != null && terms.length() > 0) {
            s = s + " Use these target terms where they fit: " + terms + ".";
        }
        return s;
    }

    static String baseURL(String url) {
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Posts the JSON body and returns the response bytes. A reply other than 2xx sets the error
     * to the service's message (all three services put it at error.message) and throws.
     */
    byte[] post(String url, JSONObject body, Map<String, String> headers) throws IOException {
        // Cleared first, so a success, or a failure before the service answers, leaves it null.
        error = null;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Kept so that closeConnection can disconnect the request.
        connection = conn;
        conn.setConnectTimeout(20000);
        // The read timeout is 120 s against a 20 s connect timeout, because a long reply can take
        // a while to generate.
        conn.setReadTimeout(120000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        for (Map.Entry<String, String> e : headers.entrySet()) {
            // Set after Content-Type, so a header map with that key replaces it.
            conn.setRequestProperty(e.getKey(), e.getValue());
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        // Only 200 to 299 succeed. For example, 404 / 100 is 4.
        if (code / 100 != 2) {
            String text = "";
            // getErrorStream may return null when the reply has no body. The text then stays
            // empty.
            try (InputStream es = conn.getErrorStream()) {
                if (es != null) {
                    text = new String(es.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            error = errorMessage(code, text);
            // The error is stored before the throw, so getError holds it in the catch.
            throw new IOException(error);
        }
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Posts and parses the reply as JSON; a reply that is not JSON sets the error too.
     */
    JSONObject postJSON(String url, JSONObject body, Map<String, String> headers) throws IOException {
        String text = new String(post(url, body, headers), StandardCharsets.UTF_8);
        try {
            return new JSONObject(text);
        } catch (JSONException ex) {
            throw fail(ex);
        }
    }

    /**
     * For a reply that lacks the expected parts: sets the error and returns the exception to throw.
     */
    IOException fail(JSONException ex) {
        error = "Unexpected reply: " + ex.getMessage();
        return new IOException(error, ex);
    }

    private static String errorMessage(int code, String text) {
        try {
            // {"error":{"message":"x"}} gives "x". Any other body gives "HTTP 401: body", and an
            // empty body gives "HTTP 401".
            JSONObject e = new JSONObject(text).optJSONObject("error");
            if (e != null && e.optString("message").length() > 0) {
                return e.getString("message");
            }
        } catch (JSONException ex) {
            // not a JSON error body: the status line below says what happened
        }
        return "HTTP " + code + (text.length() > 0 ? ": " + text : "");
    }

    /**
     * The error text of the last request, or null when it succeeded or failed before the
     * service answered.
     */
    public String getError() {
        return error;
    }

    /**
     * Drops the connection and the error of the finished request, so that a later failure of
     * another service is not reported with this one's text.
     */
    public void closeConnection() {
        HttpURLConnection conn = connection;
        // Cleared before disconnecting, so a later call never sees the dropped connection.
        connection = null;
        error = null;
        if (conn != null) {
            conn.disconnect();
        }
    }
}
