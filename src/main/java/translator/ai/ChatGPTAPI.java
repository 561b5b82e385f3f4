package translator.ai;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import translator.AppPreferences;

/**
 * Client of the OpenAI API: chat completions for the prompts, and speech for the text to speech
 * of the AI tab. The key is sent as a bearer token; the base URL and model come from the
 * preferences.
 */
public class ChatGPTAPI extends AIConnection {

    /**
     * Speech has its own connection, so its errors and closing never touch the error or connection
     * of a chat.
     */
    private final AIConnection audio = new AIConnection();
    private SourceDataLine line;

    private static Map<String, String> headers() {
        // With an empty key, no Authorization header is sent.
        if (AppPreferences.chatGPTAPIKey.length() == 0) {
            return Map.of();
        }
        return Map.of("Authorization", "Bearer " + AppPreferences.chatGPTAPIKey);
    }

    /**
     * Sends the prompt after the earlier prompt/reply pairs of contexts and returns the reply.
     * Throws when the service answers with an error, which getError then holds.
     */
    public String chat(String prompt, String terms, boolean chatMode, Map<String, String> contexts) throws IOException {
        JSONArray messages = new JSONArray();
        messages.put(new JSONObject().put("role", "system").put("content", systemText(terms, chatMode)));
        // Pairs go in the map's iteration order, so the caller's map type decides their order. A
        // prompt can occur only once as a key.
        for (Map.Entry<String, String> e : contexts.entrySet()) {
            messages.put(new JSONObject().put("role", "user").put("content", e.getKey()));
            messages.put(new JSONObject().put("role", "assistant").put("content", e.getValue()));
        }
        messages.put(new JSONObject().put("role", "user").put("content", prompt));
        JSONObject body = new JSONObject().put("model", AppPreferences.chatGPTModel).put("messages", messages);
        JSONObject json = postJSON(baseURL(AppPreferences.openAIBaseURL) + "/v1/chat/completions", body, headers());
        try {
            // The reply is the content of the first choice, trimmed. A missing part goes through
            // fail, which sets the error.
            return json.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content").trim();
        } catch (JSONException ex) {
            throw fail(ex);
        }
    }

    /**
     * Fetches the text as WAV speech with the given voice and model ("tts-1" or "tts-1-hd") and
     * plays it, returning when it has been played. A missing sound device throws.
     */
    public void speak(String text, String voice, String model)
            throws IOException, UnsupportedAudioFileException, LineUnavailableException {
        JSONObject body = new JSONObject().put("model", model).put("input", text)
            .put("voice", voice).put("response_format", "wav");
        // A failure here is held by audio, not by this object's getError.
        byte[] wav = audio.post(baseURL(AppPreferences.openAIBaseURL) + "/v1/audio/speech", body, headers());
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))) {
            AudioFormat format = in.getFormat();
            // Kept in the field so that closeAudioConnection can close the line and stop playback.
            line = AudioSystem.getSourceDataLine(format);
            line.open(format);
            line.start();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                line.write(buf, 0, n);
            }
            // Waits until the buffered sound has played, so speak returns only after playback.
            line.drain();
        } catch (IllegalArgumentException ex) {
            // AudioSystem's way of saying that no line plays this format, e.g. without a sound device
            throw new LineUnavailableException(ex.getMessage());
        }
    }

    /**
     * Stops any playback and drops the speech connection.
     */
    public void closeAudioConnection() {
        SourceDataLine l = line;
        line = null;
        if (l != null) {
            l.close();
        }
        audio.closeConnection();
    }
}
