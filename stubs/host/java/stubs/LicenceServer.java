/*
 * Stand-in for the SDK's licence server (AuthInterface.validateToken), not the real service: it runs on this
 * machine and refuses every key with a 401 and the error body that AuthInterface.parseVolleyError reads.
 * The code reaches it through the system property smartconnect.licence.url.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
    public static final String MESSAGE = "Invalid API key";
    private final HttpServer server;

    public LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("{\"errors\":[{\"message\":\"" + MESSAGE + "\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(401, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("smartconnect.licence.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/webapi/auth/validateToken");
    }

    public void stop() {
        server.stop(0);
    }
}
