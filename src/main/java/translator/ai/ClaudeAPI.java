package translator.ai;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import translator.AppPreferences;

/**
 * Client of the Anthropic messages API. The key goes in the x-api-key header; the base URL and
 * model come from the preferences.
 */
public class ClaudeAPI extends AIConnection {

    /**
     * Sends the prompt after the earlier prompt/reply pairs of contexts and returns the reply.
     * Throws when the service answers with an error, which getError then holds.
     */
    public String chat(String prompt, String terms, boolean chatMode, Map<String, String> contexts) throws IOException {
        // The system text goes in the body's "system" field rather than among the messages, so the
        // list starts with a user turn.
        JSONArray messages = new JSONArray();
        for (Map.Entry<String, String> e : contexts.entrySet()) {
            messages.put(new JSONObject().put("role", "user").put("content", e.getKey()));
            messages.put(new JSONObject().put("role", "assistant").put("content", e.getValue()));
        }
        messages.put(new JSONObject().put("role", "user").put("content", prompt));
        // The messages API requires max_tokens. Replies longer than 4096 tokens are cut off.
        JSONObject body = new JSONObject().put("model", AppPreferences.claudeModel).put("max_tokens", 4096)
            .put("system", systemText(terms, chatMode)).put("messages", messages);
        Map<String, String> headers = new HashMap<>();
        // The API requires a version header on every request.
        headers.put("anthropic-version", "2023-06-01");
        if (AppPreferences.claudeGPTAPIKey.length() > 0) {
            // With an empty key, no x-api-key header is sent.
            headers.put("x-api-key", AppPreferences.claudeGPTAPIKey);
        }
        JSONObject json = postJSON(baseURL(AppPreferences.claudeBaseURL) + "/v1/messages", body, headers);
        try {
            // The reply is the text of the first content block.
            return json.getJSONArray("content").getJSONObject(0).getString("text").trim();
        } catch (JSONException ex) {
            throw fail(ex);
        }
    }
}
