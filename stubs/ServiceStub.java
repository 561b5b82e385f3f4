/*
 * Stand-in server, not part of the program: it answers on 127.0.0.1 in place of the AI services
 * (OpenAI, Anthropic and Gemini APIs), the ProZ service and TM-Town, which cannot be reached here.
 * Start: ServiceStub PORT [DOCUMENTS_FOLDER]; then point the base-URL preferences at
 * http://127.0.0.1:PORT.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class ServiceStub {

    /**
     * Starts the stand-in on the given port (0 picks a free one) and returns the running server.
     */
    public static HttpServer start(int port, File docsDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        AIStub.register(server);
        WebServicesStub.register(server, docsDir);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File docs = new File(args.length > 1 ? args[1] : ".");
        HttpServer server = start(port, docs);
        System.out.println("Stand-in services on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
