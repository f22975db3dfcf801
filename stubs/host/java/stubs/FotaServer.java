/*
 * Stand-in for the FOTA server of FOTAHelper, not the real service: it runs on this machine and keeps firmware
 * files in a folder. POST fileToDownLoad?serialNo= answers {"status":"success","data":{"FOTA_parameters":
 * {"fileName","fileSize"}}} with the newest file (last modified) unless that serial reported it installed, else
 * {"status":"fail","error":...}; POST binaryChunk {fileName, offset, sizeInBytes} serves those bytes of the file
 * (404 for an unknown one); PUT updateStatus {serialNo, newStatus} is recorded in statusUpdates ("serial:status"),
 * and "success" marks the file last offered to that serial as installed. The code reaches it through the system
 * property smartconnect.fota.url.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FotaServer {
    public final File folder;
    public final List<String> statusUpdates = new CopyOnWriteArrayList<>();
    private final Map<String, String> offered = new ConcurrentHashMap<>(), installed = new ConcurrentHashMap<>();
    private final HttpServer server;

    public FotaServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/webapi/FOTA/fileToDownLoad", exchange -> {
            String serial = exchange.getRequestURI().getQuery().replaceAll(".*serialNo=([^&]*).*", "$1");
            File newest = Arrays.stream(folder.listFiles()).max(Comparator.comparingLong(File::lastModified)).orElse(null);
            if (newest == null || newest.getName().equals(installed.get(serial))) {
                JsonReply.send(exchange, 200, "{\"status\":\"fail\",\"error\":\"No new firmware for " + serial + "\"}");
                return;
            }
            offered.put(serial, newest.getName());
            JsonReply.send(exchange, 200, "{\"status\":\"success\",\"data\":{\"FOTA_parameters\":{\"fileName\":\"" + newest.getName()
                    + "\",\"fileSize\":" + newest.length() + "}}}");
        });
        server.createContext("/webapi/FOTA/binaryChunk", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            File file = new File(folder, field(request, "fileName"));
            if (!file.isFile()) {
                JsonReply.send(exchange, 404, "{\"status\":\"fail\"}");
                return;
            }
            long offset = Long.parseLong(field(request, "offset"));
            byte[] chunk = new byte[(int) Math.min(Long.parseLong(field(request, "sizeInBytes")), file.length() - offset)];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(offset);
                in.readFully(chunk);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, chunk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(chunk);
            }
        });
        server.createContext("/webapi/FOTA/updateStatus", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String serial = field(request, "serialNo");
            statusUpdates.add(serial + ":" + field(request, "newStatus"));
            if (field(request, "newStatus").equals("success") && offered.containsKey(serial)) {
                installed.put(serial, offered.get(serial));
            }
            JsonReply.send(exchange, 200, "{\"status\":\"success\"}");
        });
        server.start();
        System.setProperty("smartconnect.fota.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/webapi/FOTA");
    }

    /** The value of a string or number field of a flat JSON object. */
    private static String field(String json, String name) {
        return json.replaceAll("(?s).*\"" + name + "\":\"?([^\",}]*).*", "$1");
    }

    public void stop() {
        server.stop(0);
    }
}
