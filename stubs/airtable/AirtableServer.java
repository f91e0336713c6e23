// Stand-in for the Airtable REST API (api.airtable.com), not the real thing: a local HTTP server
// that answers GET <base>/<table> with the records in <recordsDir>/<table>.json.
package airtable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AirtableServer {
    private final HttpServer server;

    private AirtableServer(HttpServer server) {
        this.server = server;
    }

    public static AirtableServer start(int port, File recordsDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any Authorization value passes, and only the last path segment picks the file, so
            // base id, method and query are ignored; the real API checks the token and base and
            // pages its records.
            File file = new File(recordsDir, path.substring(path.lastIndexOf('/') + 1) + ".json");
            if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                send(exchange, 401, "{\"error\":{\"type\":\"AUTHENTICATION_REQUIRED\",\"message\":\"Authentication required\"}}");
            } else if (!file.isFile()) {
                send(exchange, 404, "{\"error\":{\"type\":\"TABLE_NOT_FOUND\",\"message\":\"Could not find table\"}}");
            } else {
                send(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        });
        server.start();
        return new AirtableServer(server);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v0/YOUR_AIRTABLE_BASE_ID/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dir = new File(args.length > 1 ? args[1] : "stubs/airtable");
        System.out.println(start(port, dir).baseUrl());
    }
}
