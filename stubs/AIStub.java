/*
 * Stand-in, not part of the program: answers on 127.0.0.1 like the OpenAI chat and speech API,
 * the Anthropic messages API and the Gemini generateContent API, for tests and trial runs. The
 * reply is the last line of the last user message in upper case; speech is a quiet tone of 60 ms
 * per character of the text.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AIStub {

    private static final float RATE = 8000f;

    public static void register(HttpServer server) {
        server.createContext("/v1/chat/completions", ex -> handle(ex, AIStub::openAIChat));
        server.createContext("/v1/audio/speech", ex -> handle(ex, AIStub::openAISpeech));
        server.createContext("/v1/messages", ex -> handle(ex, AIStub::claude));
        server.createContext("/v1beta/models/", ex -> handle(ex, AIStub::gemini));
    }

    /** A status, a content type and the bytes to send. */
    private record Answer(int code, String type, byte[] body) {
        static Answer json(int code, JSONObject o) {
            return new Answer(code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private interface Service {
        Answer answer(HttpExchange ex, JSONObject body) throws IOException;
    }

    private static void handle(HttpExchange ex, Service service) throws IOException {
        Answer a;
        try {
            if (!ex.getRequestMethod().equals("POST")) {
                a = Answer.json(405, error(405, "invalid_request_error", "Only POST is served."));
            } else {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                a = service.answer(ex, new JSONObject(text));
            }
        } catch (JSONException e) {
            a = Answer.json(400, error(400, "invalid_request_error", "Malformed request: " + e.getMessage()));
        }
        ex.getResponseHeaders().set("Content-Type", a.type());
        ex.sendResponseHeaders(a.code(), a.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(a.body());
        }
    }

    /** The error body of a request none of the services would take: error.message as all three. */
    private static JSONObject error(int code, String type, String message) {
        return new JSONObject().put("type", "error")
            .put("error", new JSONObject().put("code", code).put("type", type).put("message", message));
    }

    private static JSONObject openAIError(String code, String message) {
        return new JSONObject().put("error", new JSONObject().put("message", message)
            .put("type", "invalid_request_error").put("code", code));
    }

    private static JSONObject claudeError(String type, String message) {
        return new JSONObject().put("type", "error")
            .put("error", new JSONObject().put("type", type).put("message", message));
    }

    private static JSONObject geminiError(int code, String status, String message) {
        return new JSONObject().put("error", new JSONObject().put("code", code)
            .put("message", message).put("status", status));
    }

    private static String reply(String userText) {
        String last = userText.substring(userText.lastIndexOf('\n') + 1);
        return last.trim().toUpperCase();
    }

    /** Checks that the turns alternate user/assistant (or user/model) and end with a user turn. */
    private static String lastUserText(JSONArray turns, String assistant, boolean parts) {
        String text = null;
        int n = 0;
        for (int i = 0; i < turns.length(); i++) {
            JSONObject t = turns.getJSONObject(i);
            String role = t.getString("role");
            if (role.equals("system")) {
                continue;
            }
            // Strict alternation ending on a user turn is enforced for all three services. OpenAI
            // takes several turns of one role in a row, and both OpenAI and Anthropic accept a
            // final assistant turn; this stub rejects these with 400.
            if (!role.equals(n % 2 == 0 ? "user" : assistant)) {
                throw new JSONException("turn " + i + " must have the role " + (n % 2 == 0 ? "user" : assistant));
            }
            text = parts ? t.getJSONArray("parts").getJSONObject(0).getString("text") : t.getString("content");
            n++;
        }
        if (n % 2 == 0) {
            throw new JSONException("the last turn must be the user's");
        }
        return text;
    }

    private static boolean bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") && auth.length() > 7;
    }

    private static Answer openAIChat(HttpExchange ex, JSONObject body) {
        if (!bearer(ex)) {
            return Answer.json(401, openAIError("invalid_api_key",
                "No API key provided: send it as Authorization: Bearer KEY."));
        }
        String model = body.getString("model");
        String text = reply(lastUserText(body.getJSONArray("messages"), "assistant", false));
        // The answer omits the id, created and usage fields that OpenAI chat completions include.
        JSONObject message = new JSONObject().put("role", "assistant").put("content", text);
        return Answer.json(200, new JSONObject().put("object", "chat.completion").put("model", model)
            .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message)
                .put("finish_reason", "stop"))));
    }

    private static Answer openAISpeech(HttpExchange ex, JSONObject body) throws IOException {
        if (!bearer(ex)) {
            return Answer.json(401, openAIError("invalid_api_key",
                "No API key provided: send it as Authorization: Bearer KEY."));
        }
        body.getString("model");
        body.getString("voice");
        String input = body.getString("input");
        // Only wav is served here. OpenAI also accepts mp3, opus, aac, flac and pcm, and uses mp3
        // when response_format is absent.
        if (!body.optString("response_format").equals("wav")) {
            return Answer.json(400, openAIError("unsupported_format", "This stand-in serves response_format wav only."));
        }
        int frames = (int) (input.length() * 0.06 * RATE);
        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            short v = (short) (2000 * Math.sin(2 * Math.PI * 440 * i / RATE));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, frames),
            AudioFileFormat.Type.WAVE, wav);
        return new Answer(200, "audio/wav", wav.toByteArray());
    }

    private static Answer claude(HttpExchange ex, JSONObject body) {
        String key = ex.getRequestHeaders().getFirst("x-api-key");
        if (key == null || key.isEmpty()) {
            return Answer.json(401, claudeError("authentication_error", "x-api-key header is required"));
        }
        if (ex.getRequestHeaders().getFirst("anthropic-version") == null) {
            return Answer.json(400, claudeError("invalid_request_error", "anthropic-version header is required"));
        }
        body.getInt("max_tokens");
        String model = body.getString("model");
        String text = reply(lastUserText(body.getJSONArray("messages"), "assistant", false));
        // Unlike the reply from Anthropic, this one has no id or usage fields.
        return Answer.json(200, new JSONObject().put("type", "message").put("role", "assistant").put("model", model)
            .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", text)))
            .put("stop_reason", "end_turn"));
    }

    private static Answer gemini(HttpExchange ex, JSONObject body) {
        String query = ex.getRequestURI().getQuery();
        // The key is read from the query only. Gemini also accepts it in the x-goog-api-key
        // header, which gets 401 here.
        if (query == null || !query.matches("(.*&)?key=[^&]+.*")) {
            return Answer.json(401, geminiError(401, "UNAUTHENTICATED", "API key missing: pass it as the key parameter."));
        }
        String path = ex.getRequestURI().getPath();
        if (!path.endsWith(":generateContent")) {
            return Answer.json(404, geminiError(404, "NOT_FOUND", "Unknown method " + path));
        }
        String text = reply(lastUserText(body.getJSONArray("contents"), "model", true));
        JSONObject content = new JSONObject().put("role", "model")
            .put("parts", new JSONArray().put(new JSONObject().put("text", text)));
        return Answer.json(200, new JSONObject().put("candidates", new JSONArray()
            .put(new JSONObject().put("content", content).put("finishReason", "STOP"))));
    }
}
