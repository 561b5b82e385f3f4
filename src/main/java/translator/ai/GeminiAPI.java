package translator.ai;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import translator.AppPreferences;

/**
 * Client of the Gemini generateContent API. The key is the key parameter of the URL; the base URL
 * and model come from the preferences.
 */
public class GeminiAPI extends AIConnection {

    private static JSONObject content(String role, String text) {
        return new JSONObject().put("role", role)
            .put("parts", new JSONArray().put(new JSONObject().put("text", text)));
    }

    /**
     * Sends the prompt after the earlier prompt/reply pairs of contexts and returns the reply.
     * Throws when the service answers with an error, which getError then holds.
     */
    public String chat(String prompt, String terms, boolean chatMode, Map<String, String> contexts) throws IOException {
        JSONArray contents = new JSONArray();
        for (Map.Entry<String, String> e : contexts.entrySet()) {
            contents.put(content("user", e.getKey()));
            // Gemini names the reply role "model" instead of "assistant".
            contents.put(content("model", e.getValue()));
        }
        contents.put(content("user", prompt));
        JSONObject body = new JSONObject().put("contents", contents).put("systemInstruction",
            new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", systemText(terms, chatMode)))));
        String url = baseURL(AppPreferences.geminiBaseURL) + "/v1beta/models/"
            + URLEncoder.encode(AppPreferences.geminiModel, StandardCharsets.UTF_8) + ":generateContent";
        if (AppPreferences.geminiGPTAPIKey.length() > 0) {
            // The key travels in the query string. With an empty key, the URL has no query.
            url = url + "?key=" + URLEncoder.encode(AppPreferences.geminiGPTAPIKey, StandardCharsets.UTF_8);
        }
        // No extra headers are needed, since the key is in the URL.
        JSONObject json = postJSON(url, body, Map.of());
        try {
            // The reply is the text of the first part of the first candidate. A missing part goes
            // through fail.
            return json.getJSONArray("candidates").getJSONObject(0).getJSONObject("content")
                .getJSONArray("parts").getJSONObject(0).getString("text").trim();
        } catch (JSONException ex) {
            throw fail(ex);
        }
    }
}
