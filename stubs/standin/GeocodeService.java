// Stand-in for the reverse-geocoding web service that GeocodeFallback asks, for tests and the
// start command: an HTTP server on this machine's loopback address answering
// GET /reverse?format=json&lat=..&lon=.. in the service's JSON format. Its address line is made
// from the coordinates it is asked; a point off the globe has no result.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GeocodeService implements HttpHandler {
    final HttpServer server;

    public GeocodeService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/reverse", this);
        server.start();
    }

    /**
     * The address to give GeocodeFallback.serviceUrl.
     */
    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/reverse";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String body;
        try {
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                throw new NumberFormatException("off the globe");
            }
            body = String.format(Locale.US,
                    "{\"lat\":\"%.6f\",\"lon\":\"%.6f\",\"display_name\":\"Near %.4f %s, %.4f %s\"}",
                    lat, lon, Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lon), lon < 0 ? "W" : "E");
        } catch (RuntimeException e) {
            body = "{\"error\":\"Unable to geocode\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
