/*
 * Runs a loopback SOCKS5 server that carries each client's CONNECT through an HTTP proxy. start()
 * accepts clients in a loop and gives each one its own thread. On that thread, serve() checks the
 * client against the authenticator and does the SOCKS handshake. It then opens a socket to the
 * host and port from setHttpProxy(), sends an HTTP CONNECT, and on a 2xx status relays bytes both
 * ways until both directions end. setHttpProxy() must run before clients arrive, because serve()
 * reads those fields. stop() closes the listening socket, which ends start().
 */
package com.valrotra.sourceforge.jsocks.protocol;

import android.util.Log;

import com.valrotra.sourceforge.jsocks.main.HTTPProxy;
import com.valrotra.sourceforge.jsocks.server.IdentAuthenticator;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A SOCKS5 server on loopback (no-authentication method, CONNECT) that carries every connection
 * through an HTTP proxy with a CONNECT request.
 */
public class ProxyServer {
    private static final String TAG = "ProxyServer";
    private final IdentAuthenticator authenticator;
    private String proxyHost;
    private int proxyPort;
    private String credentials;
    private ServerSocket serverSocket;
    /**
     * Guarded by this object's lock together with serverSocket. If stop() runs before start(),
     * start() sees the flag and never listens; if it runs after, it finds the socket to close.
     */
    private boolean stopped;

    public ProxyServer(IdentAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public void setHttpProxy(String host, int port, String credentials) {
        this.proxyHost = host;
        this.proxyPort = port;
        this.credentials = credentials;
    }

    /**
     * Listens on the port and serves clients until stop() is called.
     */
    public void start(int port) {
        try {
            synchronized (this) {
                if (stopped) return;
                // Backlog 50, bound to the loopback address, so only processes on this device can
                // connect.
                serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            }
            while (true) {
                // Blocks until a client arrives. Once stop() closes the socket, this throws an
                // IOException, which leaves the loop and ends start().
                final Socket client = serverSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }).start();
            }
        } catch (IOException ex) {
            Log.d(TAG, "SOCKS server ended: " + ex);
        }
    }

    public synchronized void stop() {
        stopped = true;
        close(serverSocket);
    }

    private void serve(Socket client) {
        Socket upstream = null;
        try {
            // A refused client gets no SOCKS reply; the finally block just closes its socket.
            if (!authenticator.allows(client.getInetAddress())) return;
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            // The greeting is a count byte followed by that many method codes. For example, 5,1,0
            // offers one method, code 0 (no authentication), and is answered with 5,0.
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            if (!contains(methods, (byte) 0)) {
                // 0xFF tells the client that none of its methods is acceptable.
                out.write(new byte[]{5, (byte) 0xFF});
                return;
            }
            out.write(new byte[]{5, 0});

            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            String host;
            int type = in.readUnsignedByte();
            // Type 3 is a domain name: a length byte, then that many ASCII bytes. Type 4 is a
            // 16-byte IPv6 address; any other type is read as a 4-byte IPv4 address.
            if (type == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, "US-ASCII");
            } else {
                byte[] address = new byte[type == 4 ? 16 : 4];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
                // Wraps IPv6 text in brackets, so ::1 becomes [::1] before the port is joined to
                // it.
                if (type == 4) host = "[" + host + "]";
            }
            // The whole request, port included, is read before the command is checked, so an
            // unsupported command still gets a well-formed reply.
            int port = in.readUnsignedShort();
            if (command != 1) {
                // Reply code 7 means the command is not supported; only 1, CONNECT, is served.
                reply(out, 7);
                return;
            }

            upstream = new Socket(proxyHost, proxyPort);
            upstream.getOutputStream().write(new HTTPProxy(credentials).requestForConnect(host, port).getBytes("US-ASCII"));
            String status = readHead(upstream.getInputStream());
            // A status such as "HTTP/1.0 200 Connection established" splits into parts[1] = "200",
            // which counts as success. "HTTP/1.0 407 ..." or an empty head leads to reply code 1,
            // a general failure.
            String[] parts = status.split(" ");
            if (parts.length < 2 || !parts[1].startsWith("2")) {
                Log.d(TAG, "HTTP proxy refused " + host + ":" + port + ": " + status);
                reply(out, 1);
                return;
            }
            reply(out, 0);
            final Socket from = upstream;
            final Socket to = client;
            // The new thread copies proxy to client while this thread copies client to proxy.
            // join() keeps both sockets open until both directions have finished.
            Thread back = new Thread(new Runnable() {
                @Override
                public void run() {
                    relay(from, to);
                }
            });
            back.start();
            relay(client, upstream);
            back.join();
        } catch (Exception ex) {
            Log.d(TAG, "SOCKS client ended: " + ex);
        } finally {
            // This runs on every path, including refusals and errors; close() accepts the null
            // upstream that early returns leave behind.
            close(client);
            close(upstream);
        }
    }

    private static boolean contains(byte[] values, byte value) {
        for (byte b : values)
            if (b == value) return true;
        return false;
    }

    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[]{5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    /**
     * Reads the proxy's reply head up to the blank line and returns its status line.
     */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        // Reads one byte at a time, so the stream gives up nothing past the blank line; any later
        // bytes belong to the tunnel. If the stream ends first, whatever arrived is used.
        while ((b = in.read()) != -1) {
            head.write(b);
            if (head.toString("US-ASCII").endsWith("\r\n\r\n")) break;
        }
        String text = head.toString("US-ASCII");
        int end = text.indexOf("\r\n");
        return end < 0 ? text : text.substring(0, end);
    }

    /**
     * Copies bytes from one socket to the other until the source closes, then ends the other's
     * output.
     */
    private static void relay(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
            // Half-closes the destination so the end of stream reaches the peer, while the
            // opposite relay can keep sending.
            to.shutdownOutput();
        } catch (IOException ex) {
            // Closing the destination also makes the opposite relay, which reads from it, fail and
            // stop.
            close(to);
        }
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ex) {
            // already closed
        }
    }
}
