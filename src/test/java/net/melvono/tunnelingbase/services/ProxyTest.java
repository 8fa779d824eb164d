/*
 * Tests the SOCKS-to-HTTP forwarding chain and several helper classes on the JVM under
 * Robolectric. A loopback echo server and HttpConnectProxy act as the upstream, and
 * JSocks.RunServer runs in a background future on a free port. Bytes sent through the SOCKS port
 * must come back from the echo server by way of an HTTP CONNECT that carries Basic credentials.
 * The other tests check InetRange matching, the header rewriting in HTTPProxy, PemHeader equality
 * with null fields, and Utils port probing and file round trips in app storage.
 */
package net.melvono.tunnelingbase.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.valrotra.sourceforge.jsocks.main.HTTPProxy;
import com.valrotra.sourceforge.jsocks.protocol.InetRange;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.melvono.tunnelingbase.HttpConnectProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.utils.io.pem.PemHeader;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    /**
     * This is the header expected whenever the user and secret credentials are given, both from
     * the jsocks server and from HTTPProxy.
     */
    private static final String AUTH = "Proxy-Authorization: Basic dXNlcjpzZWNyZXQ=\r\n";

    /**
     * The method tries up to 500 connects 20 ms apart, about 10 seconds in all, and returns on the
     * first one that succeeds. The probe socket is closed straight away.
     */
    private static void awaitPort(int port) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException ex) {
                Thread.sleep(20);
            }
        }
        fail("nothing listens on " + port);
    }

    @Test
    public void jsocksCarriesConnectionsThroughTheHttpProxy() throws Exception {
        // Port 0 on the loopback address gives an ephemeral port, which the SOCKS connects below
        // use as their target.
        try (ServerSocket echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
             HttpConnectProxy proxy = new HttpConnectProxy(0)) {
            new Thread(() -> {
                try (Socket client = echo.accept()) {
                    // Copying the socket onto itself turns it into an echo end, which the hello
                    // round trip relies on.
                    HttpConnectProxy.copy(client, client);
                } catch (IOException ex) {
                    // closed
                }
            }).start();
            int socksPort;
            // A free port is found by binding port 0 and closing the socket again, and RunServer
            // then binds that port.
            try (ServerSocket free = new ServerSocket(0)) {
                socksPort = free.getLocalPort();
            }
            // RunServer blocks until KillProcess is called, so it runs in a future, and its return
            // value is read at the end.
            CompletableFuture<Integer> server = CompletableFuture.supplyAsync(
                    () -> JSocks.RunServer(socksPort, proxy.port(), "user", "secret"));
            awaitPort(socksPort);

            try (Socket socket = HttpConnectProxy.socksConnect(socksPort, echo.getLocalPort())) {
                socket.getOutputStream().write("hello".getBytes());
                // Shutting down output sends end of stream to the echo end, which lets
                // readAllBytes finish.
                socket.shutdownOutput();
                assertEquals("hello", new String(socket.getInputStream().readAllBytes()));
            }
            assertEquals("CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.0\r\n" + AUTH + "\r\n", proxy.heads.get(0));

            // Once the proxy answers 403, the SOCKS connect must throw instead of returning a
            // socket.
            proxy.status = 403;
            try (Socket ignored = HttpConnectProxy.socksConnect(socksPort, echo.getLocalPort())) {
                fail("a refused CONNECT must fail the SOCKS connect");
            } catch (IOException expected) {
            }

            JSocks.KillProcess();
            // After KillProcess, RunServer returns -1 within 5 seconds.
            assertEquals(Integer.valueOf(-1), server.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void socksRangesMatchAddressesAndDomains() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        InetRange range = new InetRange();
        range.add("127.0.0.2");
        assertFalse(range.contains(loopback));
        range.add("localhost");
        assertTrue(range.contains(loopback));
        InetRange root = new InetRange();
        root.add(".");
        assertTrue(root.contains(InetAddress.getByName("192.0.2.1")));
    }

    @Test
    public void httpProxyRewritesRequestHeads() {
        HTTPProxy proxy = new HTTPProxy("user:secret");
        // The origin-form GET becomes an absolute URL built from the Host header, and the auth
        // header goes right after the request line. A head with no request line makes
        // prepareRequest return false.
        assertTrue(proxy.prepareRequest("GET /index.html HTTP/1.1\r\nHost: example.org\r\n\r\n"));
        assertEquals("GET http://example.org/index.html HTTP/1.1\r\n" + AUTH + "Host: example.org\r\n\r\n",
                proxy.preparedHeader);
        assertFalse(proxy.prepareRequest("Host: example.org\r\n\r\n"));
        Locale locale = Locale.getDefault();
        // With an Arabic default locale the port must still come out in ASCII digits, so the
        // CONNECT line cannot depend on locale-formatted numbers.
        Locale.setDefault(new Locale("ar"));
        assertEquals("CONNECT example.org:443 HTTP/1.0\r\n" + AUTH + "\r\n", proxy.requestForConnect("example.org", 443));
        Locale.setDefault(locale);
    }

    @Test
    public void pemHeadersCompareWithNullFields() {
        assertEquals(new PemHeader(null, null), new PemHeader(null, null));
        assertEquals(new PemHeader(null, null).hashCode(), new PemHeader(null, null).hashCode());
        assertEquals(new PemHeader("Proc-Type", null).hashCode(), new PemHeader("Proc-Type", null).hashCode());
        assertNotEquals(new PemHeader("Proc-Type", null), new PemHeader("Proc-Type", "4,ENCRYPTED"));
        assertNotEquals(new PemHeader(null, "x"), new PemHeader("x", null));
    }

    @Test
    public void utilsProbePortsAndKeepFiles() throws Exception {
        Utils utils = new Utils();
        int port;
        try (ServerSocket taken = new ServerSocket(0)) {
            port = taken.getLocalPort();
            // While the port is held, it counts as taken and AvailablePorts returns nothing. Once
            // it is released, the same call returns exactly that port.
            assertFalse(utils.IsPortAvailable(port));
            assertTrue(utils.AvailablePorts(port, 0).isEmpty());
        }
        assertTrue(utils.IsPortAvailable(port));
        assertEquals(Collections.singletonList(port), utils.AvailablePorts(port, 0));

        Context context = RuntimeEnvironment.getApplication();
        // Writing with true leaves the existing file unchanged and returns false, while false
        // replaces the content. ReadFile ends every line with a newline.
        assertTrue(Utils.WriteFile(context, "a.txt", "one\ntwo"));
        assertFalse(Utils.WriteFile(context, "a.txt", "three", true));
        assertEquals("one\ntwo\n", Utils.ReadFile(context, "a.txt"));
        assertTrue(Utils.WriteFile(context, "a.txt", "three", false));
        assertEquals("three\n", Utils.ReadFile(context, "a.txt"));
        assertTrue(Utils.DeleteFile(context, "a.txt"));
        // A file that does not exist reads as an empty string, and deleting it again still returns
        // true.
        assertEquals("", Utils.ReadFile(context, "a.txt"));
        assertTrue(Utils.DeleteFile(context, "a.txt"));
    }
}
