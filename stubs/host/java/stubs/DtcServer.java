/*
 * Stand-in for the DTC-decoding server of DTCDecoder (GET <url><vin>/<code>), not the real service: it runs on this
 * machine and decodes a code from its structure: the system letter (P powertrain, C chassis, B body, U network),
 * the digit after it (0, and 2 for P, generic; other digits the maker's), the subsystem digit of powertrain codes,
 * and a small table of generic code descriptions. It answers {"Dtc":{"DtcCode","CodeDescription","FailedComponent"}}
 * with the code as asked, or 404 for a code of another form. The code reaches it through the system property
 * smartconnect.dtc.url; requests counts the requests it answered.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DtcServer {
    static final Map<Character, String> SYSTEMS = Map.of('P', "Powertrain", 'C', "Chassis", 'B', "Body", 'U', "Network");
    static final String[] POWERTRAIN_SUBSYSTEMS = {"Fuel and air metering and auxiliary emission controls",
            "Fuel and air metering", "Fuel and air metering (injector circuit)", "Ignition system or misfire",
            "Auxiliary emission controls", "Vehicle speed control and idle control system", "Computer output circuit",
            "Transmission", "Transmission", "Transmission"};
    static final Map<String, String> GENERIC = Map.of("P0171", "System too lean (bank 1)",
            "P0300", "Random/multiple cylinder misfire detected", "P0301", "Cylinder 1 misfire detected",
            "P0420", "Catalyst system efficiency below threshold (bank 1)",
            "C0035", "Left front wheel speed sensor circuit", "U0100", "Lost communication with ECM/PCM A");
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    public DtcServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/Decoder/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            String asked = path.substring(path.lastIndexOf('/') + 1);
            String code = asked.toUpperCase();
            String body = "";
            int status = 404;
            if (code.matches("[PCBU][0-3][0-9A-F]{3}")) {
                char system = code.charAt(0);
                boolean generic = code.charAt(1) == '0' || (system == 'P' && code.charAt(1) == '2');
                String components = SYSTEMS.get(system);
                if (system == 'P' && Character.isDigit(code.charAt(2))) {
                    components += "\",\"" + POWERTRAIN_SUBSYSTEMS[code.charAt(2) - '0'];
                }
                String description = generic ? GENERIC.getOrDefault(code, "Generic " + SYSTEMS.get(system).toLowerCase() + " code")
                        : "Manufacturer specific " + SYSTEMS.get(system).toLowerCase() + " code";
                body = ("{\"Dtc\":{\"DtcCode\":\"" + asked + "\",\"CodeDescription\":\"" + description
                        + "\",\"FailedComponent\":[\"" + components + "\"]}}");
                status = 200;
            }
            JsonReply.send(exchange, status, body);
        });
        server.start();
        System.setProperty("smartconnect.dtc.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/Decoder/");
    }

    public void stop() {
        server.stop(0);
    }
}
