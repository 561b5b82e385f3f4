/*
 * Stand-in, not part of the program: it answers in place of the ProZ service (sign-in and the
 * "what I'm working on" posts, kept in memory while it runs) and TM-Town (sign-in and the
 * documents, listed from a folder it is given).
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Keeps two separate token maps, so a token from one sign-in only opens that service's routes.
 * Each protected handler first resolves the bearer token to a name and stops once a 401 has been
 * sent. The post list is shared by all requests and locked while it is read or changed. Documents
 * are listed afresh from the folder on every request.
 */
public class WebServicesStub {

    /**
     * ProZ: POST /v2/login {name, password} -> {token}; GET /v2/wiwo -> {posts:[...]} newest
     * first; POST /v2/wiwo {message, source_language, target_language} -> the post.
     * TM-Town: POST /api/v1/login; GET /api/v1/documents -> {documents:[{name, size, modified}]}.
     * Requests other than sign-in need "Authorization: Bearer TOKEN".
     */
    public static void register(HttpServer server, File docsDir) {
        Map<String, String> prozUsers = new ConcurrentHashMap<>();
        Map<String, String> tmtownUsers = new ConcurrentHashMap<>();
        List<JSONObject> posts = new ArrayList<>();

        server.createContext("/v2/login", ex -> login(ex, prozUsers));
        server.createContext("/api/v1/login", ex -> login(ex, tmtownUsers));
        server.createContext("/v2/wiwo", ex -> {
            String user = user(ex, prozUsers);
            if (user == null) {
                return;
            }
            synchronized (posts) {
                if (ex.getRequestMethod().equals("POST")) {
                    JSONObject in = body(ex);
                    if (in == null || in.optString("message").isBlank()) {
                        send(ex, 400, error("A message is required."));
                        return;
                    }
                    JSONObject post = new JSONObject()
                            .put("id", String.valueOf(posts.size() + 1))
                            .put("name", user)
                            .put("message", in.getString("message"))
                            .put("time", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
                            .put("source_language", in.optString("source_language"))
                            .put("target_language", in.optString("target_language"));
                    posts.add(0, post);
                    send(ex, 201, post);
                } else {
                    send(ex, 200, new JSONObject().put("posts", new JSONArray(posts)));
                }
            }
        });
        server.createContext("/api/v1/documents", ex -> {
            if (user(ex, tmtownUsers) == null) {
                return;
            }
            File[] files = docsDir.listFiles(File::isFile);
            JSONArray docs = new JSONArray();
            if (files != null) {
                Arrays.sort(files);
                for (File f : files) {
                    docs.put(new JSONObject().put("name", f.getName()).put("size", f.length())
                            .put("modified", Instant.ofEpochMilli(f.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString()));
                }
            }
            send(ex, 200, new JSONObject().put("documents", docs));
        });
    }

    /** Any non-empty name and password get a token; anything else a 401 with a message. */
    private static void login(HttpExchange ex, Map<String, String> users) throws IOException {
        JSONObject in = body(ex);
        String name = in == null ? "" : in.optString("name").trim();
        String password = in == null ? "" : in.optString("password");
        if (!ex.getRequestMethod().equals("POST") || name.isEmpty() || password.isEmpty()) {
            send(ex, 401, error("Name and password are required."));
            return;
        }
        String token = UUID.randomUUID().toString();
        users.put(token, name);
        send(ex, 200, new JSONObject().put("token", token));
    }

    /** The user of the request's token, or null after answering 401. */
    private static String user(HttpExchange ex, Map<String, String> users) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String user = auth != null && auth.startsWith("Bearer ") ? users.get(auth.substring(7)) : null;
        if (user == null) {
            send(ex, 401, error("Please sign in."));
        }
        return user;
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject error(String message) {
        return new JSONObject().put("error", message);
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
