/*
 * Stand-in for the log server that both heartbeats post to (webapi/Logger/submit_A_Log: the SDK's
 * internal.util.HeartBeat and the app's util.HeartBeat), not the real service: it runs on this machine, keeps each
 * submitted log (its JSON text) and answers {"status":200}, so the SDK's next heartbeat waits a day.
 * The code reaches it through the system property smartconnect.log.url.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogServer {
    public final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public LogServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/webapi/Logger/submit_A_Log", exchange -> {
            logs.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JsonReply.send(exchange, 200, "{\"status\":200}");
        });
        server.start();
        System.setProperty("smartconnect.log.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/webapi/Logger/submit_A_Log");
    }

    public void stop() {
        server.stop(0);
    }
}
