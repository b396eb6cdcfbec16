/*
 * Stand-in for the beacon server, which can't be had here: a small working replacement that runs
 * with the JDK alone. It answers the posts of BISDetectorREST to /beacons/enter and /beacons/exit
 * from a registry file of one beacon a line, "uuid major minor beaconId", and prints a line an event.
 *
 *     java stubs/bis/BISServer.java PORT stubs/beacons.txt
 */
package bis;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class BISServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), System.out::println);
        System.out.println("BISServer listening on port " + server.getAddress().getPort());
    }

    /** Starts the server on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port, Path registry, Consumer<String> events) throws IOException {
        Map<String, String> beaconIds = new HashMap<>();
        for (String line : Files.readAllLines(registry)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 4) {
                beaconIds.put(key(fields[0], fields[1], fields[2]), fields[3]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String event : new String[] {"enter", "exit"}) {
            server.createContext("/beacons/" + event, exchange -> {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] nameAndValue = pair.split("=", 2);
                    if (nameAndValue.length == 2) {
                        form.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
                    }
                }
                String beaconId = beaconIds.get(key(form.get("uuid"), form.get("major"), form.get("minor")));
                int status;
                String body;
                if (beaconId == null) {
                    status = 404;
                    body = "{\"code\":404,\"message\":\"unknown beacon\"}";
                } else {
                    status = 200;
                    body = "{\"code\":200,\"data\":{\"beaconId\":\"" + beaconId + "\"}}";
                    String latitude = form.get("latitude");
                    events.accept(event + " " + beaconId + (latitude == null ? "" : " " + latitude + "," + form.get("longitude")));
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
        }
        server.start();
        return server;
    }

    private static String key(String uuid, String major, String minor) {
        return (uuid + " " + major + " " + minor).toLowerCase();
    }
}
