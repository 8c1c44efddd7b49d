package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the app's servers: one HTTP server on a free localhost port, run by the start
 * command and the tests. The app reaches it through the "server_url" preference, which the start
 * and the tests set to getUrl(). Each route answers from the request; see the classes beside it.
 */
public final class LocalServer {
    private final HttpServer server;

    private LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    }

    public static LocalServer start() throws IOException {
        LocalServer local = new LocalServer();
        WeatherRoute.register(local);
        LocationRoute.register(local);
        LandscapeRoute.register(local);
        RadarRoute.register(local);
        local.server.start();
        return local;
    }

    /**
     * The base URL, ending with "/".
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendText(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        send(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    void route(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }
}
