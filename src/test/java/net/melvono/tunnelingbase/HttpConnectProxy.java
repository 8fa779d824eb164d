/*
 * A test-side HTTP CONNECT proxy that runs on a loopback port. One thread accepts connections and
 * serves each one on its own thread. It reads the request head up to the blank line and records it
 * in heads, then answers with the current status. When that status is 200, it connects to the
 * host:port from the request line and copies bytes both ways. socksConnect() and copy() are static
 * helpers that tests use on their own.
 */
package net.melvono.tunnelingbase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A test-side HTTP CONNECT proxy on loopback: records each request head, answers with the status
 * it is given, and on 200 relays to the requested host and port.
 */
public class HttpConnectProxy implements AutoCloseable {
    /**
     * Heads in arrival order. Serving threads write to it while the test thread reads it, hence
     * the copy-on-write list.
     */
    public final List<String> heads = new CopyOnWriteArrayList<>();
    /**
     * Volatile because serving threads read it; a test may change it between requests.
     */
    public volatile int status = 200;
    private final ServerSocket server;

    public HttpConnectProxy(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        // The accept loop ends when close() shuts the server socket and accept() throws.
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    new Thread(() -> serve(client)).start();
                }
            } catch (IOException ex) {
                // closed
            }
        }).start();
    }

    /** A SOCKS5 connection through a local SOCKS server to a loopback port. */
    public static Socket socksConnect(int socksPort, int targetPort) throws IOException {
        // The JDK's SOCKS support performs the handshake during connect(). The 5-second connect
        // and read timeouts keep a stalled server from hanging the test.
        Socket socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort)));
        socket.setSoTimeout(5000);
        socket.connect(new InetSocketAddress("127.0.0.1", targetPort), 5000);
        return socket;
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("US-ASCII").endsWith("\r\n\r\n"))
                head.write(in.read());
            heads.add(head.toString("US-ASCII"));
            client.getOutputStream().write(("HTTP/1.0 " + status + " Proxy\r\n\r\n").getBytes("US-ASCII"));
            if (status != 200) {
                client.close();
                return;
            }
            String[] target = head.toString("US-ASCII").split(" ")[1].split(":");
            Socket upstream = new Socket(target[0], Integer.parseInt(target[1]));
            // The new thread copies target to client while this thread copies client to target.
            new Thread(() -> copy(upstream, client)).start();
            copy(client, upstream);
        } catch (IOException ex) {
            // the client went away
        }
    }

    /** Copies until the source ends, then closes the target's output. */
    public static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int b;
            while ((b = in.read()) != -1)
                out.write(b);
            // Half-closes so the peer sees the end while the other direction can still flow.
            to.shutdownOutput();
        } catch (IOException ex) {
            // closed
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
