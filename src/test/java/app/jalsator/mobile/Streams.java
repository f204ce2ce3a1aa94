/*
 * Serves fixed bodies over HTTP on loopback for tests. The constructor takes alternating paths and
 * bodies. Each request gets the matching body with 200, or an empty 404, and its path is added to
 * requested. url builds addresses on the bound port, and close stops the server at once.
 */
package app.jalsator.mobile;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A loopback source of playlists for the players: fixed bodies by path, 404 for the rest, each request recorded. */
final class Streams implements AutoCloseable {
    final HttpServer server;
    final List<String> requested = new CopyOnWriteArrayList<>();

    Streams(String... pathsAndBodies) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            byte[] body = null;
            for (int i = 0; i < pathsAndBodies.length; i += 2)
                if (pathsAndBodies[i].equals(path)) body = pathsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends the 404 with no body; a matching path sends the exact byte
            // count of the UTF-8 body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    @Override public void close() { server.stop(0); }
}
