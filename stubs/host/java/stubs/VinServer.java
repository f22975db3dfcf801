/*
 * Stand-in for the NHTSA VIN-decoding service of VehicleInfoFacade, not the real service: it starts the Node
 * server stubs/vin/server.js (vin-decode, installed by `npm install --prefix stubs/vin`) on this machine, reads
 * the port it prints, and points the code at it through the system property smartconnect.vin.url.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class VinServer {
    private final Process process;

    public VinServer() throws IOException {
        process = new ProcessBuilder("node", "stubs/vin/server.js").redirectErrorStream(true).start();
        String port = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        System.setProperty("smartconnect.vin.url", "http://127.0.0.1:" + port + "/api/vehicles/decodevin/");
    }

    public void stop() {
        process.destroy();
    }
}
