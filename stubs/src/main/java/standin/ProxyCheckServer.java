// Stand-in for the ProxyCheck web API: answers GET <path>/<address> from a data file of lines
// "address range in CIDR,proxy yes/no,country", the first matching line winning.
// Usage: java -cp spigot-stand-in.jar standin.ProxyCheckServer <port> <data file> [key]
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ProxyCheckServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("ProxyCheck stand-in listening on http://localhost:" + server.getAddress().getPort() + "/v2/");
    }

    /** Starts on 127.0.0.1 at the port (0 for a free one); with a key, requests with another key are denied. */
    public static HttpServer start(int port, Path dataFile, String key) throws IOException {
        List<String[]> ranges = Files.readAllLines(dataFile).stream()
                .map(String::trim)
                .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .map(line -> line.split("\\s*,\\s*"))
                .toList();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, ranges, key));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, List<String[]> ranges, String key) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String address = path.substring(path.lastIndexOf('/') + 1);
        JsonObject answer = new JsonObject();
        if (key != null && !key.equals(queryParameter(exchange.getRequestURI().getRawQuery(), "key"))) {
            answer.addProperty("status", "denied");
            answer.addProperty("message", "The API key is invalid.");
        } else if (!address.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            answer.addProperty("status", "error");
            answer.addProperty("message", "No valid IP address supplied.");
        } else {
            try {
                byte[] bytes = InetAddress.getByName(address).getAddress();
                String[] range = ranges.stream().filter(line -> inRange(bytes, line[0])).findFirst().orElseThrow();
                // The country is sent with every answer, and query flags other than key are
                // ignored, while ProxyCheck sends the country only when the request sets asn=1.
                JsonObject result = new JsonObject();
                result.addProperty("proxy", range[1]);
                result.addProperty("country", range[2]);
                answer.addProperty("status", "ok");
                answer.add(address, result);
            } catch (UnknownHostException e) {
                answer.addProperty("status", "error");
                answer.addProperty("message", "No valid IP address supplied.");
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String queryParameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /** Whether the address lies in the CIDR range; a /0 range holds every address. */
    private static boolean inRange(byte[] address, String cidr) {
        String[] parts = cidr.split("/");
        int bits = Integer.parseInt(parts[1]);
        if (bits == 0) {
            return true;
        }
        byte[] network;
        try {
            network = InetAddress.getByName(parts[0]).getAddress();
        } catch (UnknownHostException e) {
            return false;
        }
        if (network.length != address.length) {
            return false;
        }
        for (int i = 0; i < bits; i++) {
            int mask = 0x80 >> (i % 8);
            if ((network[i / 8] & mask) != (address[i / 8] & mask)) {
                return false;
            }
        }
        return true;
    }
}
