package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the provider's API server (api.tunnel-service.example, which the JVM's hosts file
 * points at 127.0.0.1), over HTTPS with the key that the build makes in target/api.p12 and the test
 * JVM trusts: serves the server list of stubs/servers.json and answers the account check.
 * The check refuses every account; a test's own call may only make it answer an expired one.
 */
public class ApiServer {
    private static final String REFUSED = "{\"status\":\"0\"}";
    private static HttpsServer server;
    private static volatile String list;
    private static volatile String checkAnswer = REFUSED;
    private static volatile boolean failing;

    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (server == null) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream("target/api.p12")) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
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
