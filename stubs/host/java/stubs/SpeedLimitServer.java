/*
 * Stand-in for the speed-limit server of SpeedLimitInterface (HERE getlinkinfo.json?waypoint=lat,lon&...), not the
 * real service: it runs on this machine and answers {"response":{"link":[{"speedLimit":m/s}]}} for the road at the
 * asked position. Its map is a rule: the first decimal of the latitude, modulo 4, is the road's class, with limits
 * 0 (no limit known), 11.2, 20.1 and 29.1 m/s (25, 45 and 65 mph). The code reaches it through the system property
 * smartconnect.speedlimit.url.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class SpeedLimitServer {
    static final double[] LIMITS = {0, 11.2, 20.1, 29.1};
    private final HttpServer server;

    public SpeedLimitServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/routing/7.2/getlinkinfo.json", exchange -> {
            String waypoint = exchange.getRequestURI().getQuery().replaceAll(".*waypoint=([^&]*).*", "$1");
            double latitude = Double.parseDouble(waypoint.split(",")[0]);
            double limit = LIMITS[(int) Math.floor(Math.abs(latitude) * 10) % 4];
            JsonReply.send(exchange, 200, "{\"response\":{\"link\":[{\"speedLimit\":" + limit + "}]}}");
        });
        server.start();
        System.setProperty("smartconnect.speedlimit.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/routing/7.2/getlinkinfo.json?");
    }

    public void stop() {
        server.stop(0);
    }
}
