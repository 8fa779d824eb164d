package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;

/**
 * Stand-in for the provider's API server (api.tunnel-service.example, which the JVM's hosts file
 * points at 127.0.0.1): serves the server list of stubs/servers.json and answers the account check.
 * The check refuses every account; a test's own call may only make it answer an expired one.
 */
public class ApiServer {
    private static final String REFUSED = "{\"status\":\"0\"}";
    private static HttpServer server;
    private static volatile String list;
    private static volatile String checkAnswer = REFUSED;
    private static volatile boolean failing;

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/servers.json", new Answer() {
                @Override
                String body() throws IOException {
                    return list != null ? list : new String(Files.readAllBytes(Paths.get("stubs/servers.json")), StandardCharsets.UTF_8);
                }
            });
            server.createContext("/api/check/", new Answer() {
                @Override
                String body() {
                    return checkAnswer;
                }
            });
            server.start();
        }
        list = null;
        checkAnswer = REFUSED;
        failing = false;
    }

    /** Serves this list instead of the data file. */
    public static void serveList(String json) {
        list = json;
    }

    /** Answers every request with HTTP 500 and no body. */
    public static void fail() {
        failing = true;
    }

    /** Answers the account check with an account that expired on the given day (yyyy-MM-dd). */
    public static void answerExpired(String expiretime) {
        if (!LocalDate.parse(expiretime).isBefore(LocalDate.now()))
            throw new IllegalArgumentException("Only an expired account may be answered: " + expiretime);
        checkAnswer = "{\"status\":\"1\",\"expiretime\":\"" + expiretime + "\"}";
    }

    private abstract static class Answer implements HttpHandler {
        abstract String body() throws IOException;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (failing) {
                exchange.sendResponseHeaders(500, -1);
            } else {
                byte[] bytes = body().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        }
    }
}
