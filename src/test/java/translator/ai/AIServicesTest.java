package translator.ai;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sound.sampled.LineUnavailableException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.AIStub;
import translator.AppPreferences;

/**
 * The three service clients against the stand-in on 127.0.0.1.
 */
public class AIServicesTest {

    private static HttpServer server;
    private static String[] saved;

    @BeforeAll
    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AIStub.register(server);
        server.start();
        saved = new String[] {AppPreferences.openAIBaseURL, AppPreferences.claudeBaseURL, AppPreferences.geminiBaseURL,
            AppPreferences.chatGPTAPIKey, AppPreferences.claudeGPTAPIKey, AppPreferences.geminiGPTAPIKey};
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        AppPreferences.openAIBaseURL = url;
        AppPreferences.claudeBaseURL = url;
        AppPreferences.geminiBaseURL = url;
    }

    @BeforeEach
    void keys() {
        AppPreferences.chatGPTAPIKey = "k1";
        AppPreferences.claudeGPTAPIKey = "k2";
        AppPreferences.geminiGPTAPIKey = "k3";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        AppPreferences.openAIBaseURL = saved[0];
        AppPreferences.claudeBaseURL = saved[1];
        AppPreferences.geminiBaseURL = saved[2];
        AppPreferences.chatGPTAPIKey = saved[3];
        AppPreferences.claudeGPTAPIKey = saved[4];
        AppPreferences.geminiGPTAPIKey = saved[5];
    }

    @Test
    void eachServiceAnswersWithEarlierExchangesSent() throws IOException {
        Map<String, String> contexts = new LinkedHashMap<>();
        contexts.put("Translate:\nGood morning", "Bonjour");
        String prompt = "Translate from English to French:\nHello world";
        ClaudeAPI claude = new ClaudeAPI();
        assertEquals("HELLO WORLD", claude.chat(prompt, null, true, contexts));
        claude.closeConnection();
        GeminiAPI gemini = new GeminiAPI();
        assertEquals("HELLO WORLD", gemini.chat(prompt, "", false, contexts));
        gemini.closeConnection();
    }

    @Test
    void speechIsFetchedAndPlayedOrTheSoundErrorSurfaces() {
        ChatGPTAPI gpt = new ChatGPTAPI();
        try {
            gpt.speak("Good morning", "nova", "tts-1");
        } catch (LineUnavailableException ex) {
            // the WAV arrived and was read; only this machine has no line to play it on
            assertNotNull(ex.getMessage());
        } catch (Exception ex) {
            fail("speech not received: " + ex);
        } finally {
            gpt.closeAudioConnection();
        }
        AppPreferences.chatGPTAPIKey = "";
        IOException e = assertThrows(IOException.class, () -> gpt.speak("Good morning", "nova", "tts-1"));
        assertEquals("No API key provided: send it as Authorization: Bearer KEY.", e.getMessage());
        gpt.closeAudioConnection();
    }
}
