/*
 * Stand-in for the ad server, which can't be had here: a small HTTP server on 127.0.0.1 that serves
 * the ad lists of a data folder (GET /ads/<placement> answers <placement>.json, with "{base}"
 * replaced by this server's address), the images, video and APK they name (GET /res/<file>) and the
 * show and click reports (GET /report/...). It prints each request it gets, query included.
 */
package adserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public AdServer(final File dataDir, int port) throws IOException {
        final String base = "http://127.0.0.1:" + port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println("AdServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            requests.add(exchange.getRequestURI().toString());
            int code = 200;
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            if (!path.startsWith("/report/")) {
                File file = path.startsWith("/ads/") ? new File(dataDir, path.substring(5) + ".json")
                        : new File(dataDir, path.substring(path.lastIndexOf('/') + 1));
                if (!path.matches("/(ads|res)/[^/]+") || !file.isFile()) {
                    code = 404;
                    body = "not found".getBytes(StandardCharsets.UTF_8);
                } else {
                    body = Files.readAllBytes(file.toPath());
                    if (path.startsWith("/ads/")) {
                        body = new String(body, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
                    }
                }
            }
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
