/*
 * Stand-in for the SDK's licence server (AuthInterface.validateToken), not the real service: it runs on this
 * machine and refuses every key with a 401 and the error body that AuthInterface.parseVolleyError reads.
 * The code reaches it through the system property smartconnect.licence.url.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class LicenceServer {
    public static final String MESSAGE = "Invalid API key";
    private final HttpServer server;

    public LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            JsonReply.send(exchange, 401, "{\"errors\":[{\"message\":\"" + MESSAGE + "\"}]}");
        });
        server.start();
        System.setProperty("smartconnect.licence.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/webapi/auth/validateToken");
    }

    public void stop() {
        server.stop(0);
    }
}
