/*
 * Runs TunnelCore end to end with its helper processes and watches them through their pid files in
 * the app's files directory and through /proc. connect() calls the screen's ConnectService step by
 * reflection and builds TunnelCore from the intent that step recorded. It then waits until the
 * tun2socks pid file exists and the SOCKS port gives a SOCKS5 answer. The tests check the written
 * configs, the helpers' command lines and the VPN builder's values. They then tear the tunnel down
 * through the stop button or a KillMe command, and assertTornDown() confirms that the pid files
 * are gone, the processes have exited and the tun descriptor is closed.
 */
package net.melvono.tunnelingbase;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.melvono.tunnelingbase.services.Configurations;
import net.melvono.tunnelingbase.services.Tun2Socks;
import net.melvono.tunnelingbase.services.TunnelCore;
import net.melvono.tunnelingbase.services.Utils;
import net.melvono.tunnelingbase.startActivity.Services;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowVpnServiceBuilder;

public class TunnelTest extends AppHost {
    /**
     * The pid files the helpers leave in the files directory; helperPids() and assertTornDown()
     * both scan this list.
     */
    private static final String[] PID_FILES = {"pdnsd-pid.pid", "zebedee-pid.pid", "zebedeeDNS-pid.pid", "tun2socks-pid.pid"};

    private int pid(String pidFile) {
        return Integer.parseInt(Utils.ReadFile(app, pidFile).trim());
    }

    private static List<String> commandLine(int pid) throws IOException {
        // /proc/<pid>/cmdline holds the arguments separated by NUL bytes.
        return asList(new String(Files.readAllBytes(new File("/proc/" + pid + "/cmdline").toPath())).split("\0"));
    }

    /** Whether the process runs (exists and is no zombie). */
    private static boolean running(int pid) {
        try {
            String stat = new String(Files.readAllBytes(new File("/proc/" + pid + "/stat").toPath()));
            // The stat line looks like "1234 (tun2socks) S ...". The state letter sits two
            // characters after the last ')', which stays correct even when the name contains
            // parentheses. A zombie, 'Z', counts as stopped.
            return stat.charAt(stat.lastIndexOf(')') + 2) != 'Z';
        } catch (IOException ex) {
            return false;
        }
    }

    private static boolean socksAnswers() {
        try (Socket socket = new Socket("127.0.0.1", Configurations._JsocksListenPort)) {
            socket.setSoTimeout(2000);
            // Offers one method, no authentication; a SOCKS5 server that accepts it replies 5,0.
            socket.getOutputStream().write(new byte[]{5, 1, 0});
            byte[] answer = socket.getInputStream().readNBytes(2);
            return answer.length == 2 && answer[0] == 5 && answer[1] == 0;
        } catch (IOException ex) {
            return false;
        }
    }

    /** Calls the connect step, then runs the TunnelCore that it started until its tunnel is up. */
    private ServiceController<TunnelCore> connect(startActivity screen, Services service, String server, int port) {
        ReflectionHelpers.callInstanceMethod(screen, "ConnectService",
                from(Services.class, service), from(String.class, server), from(int.class, port));
        ServiceController<TunnelCore> tunnel =
                Robolectric.buildService(TunnelCore.class, startedService(TunnelCore.class)).create().startCommand(0, 1);
        idleUntil(() -> new File(app.getFilesDir(), "tun2socks-pid.pid").exists() && socksAnswers());
        return tunnel;
    }

    /** The pids of the stand-in processes now running. */
    private List<Integer> helperPids() {
        List<Integer> pids = new ArrayList<>();
        for (String pidFile : PID_FILES)
            if (new File(app.getFilesDir(), pidFile).exists())
                pids.add(pid(pidFile));
        return pids;
    }

    private void assertTornDown(List<Integer> pids) {
        // The pid files must be removed, each recorded pid must exit, and the tun descriptor must
        // be closed.
        idleUntil(() -> !TunnelCore.isServiceRunning);
        for (String pidFile : PID_FILES)
            assertFalse(pidFile, new File(app.getFilesDir(), pidFile).exists());
        for (int pid : pids)
            idleUntil(() -> !running(pid));
        assertFalse(ShadowVpnServiceBuilder.latest.descriptor.getFileDescriptor().valid());
    }

    @Test
    public void tunnelPlusRunsItsTunnelUntilDisconnect() throws Exception {
        startActivity screen = chooseOnStartScreen(4, "Sweden");
        // Keeps the jsocks port occupied for the whole connect step, including the wait for the
        // SOCKS answer.
        try (ServerSocket busy = new ServerSocket(Configurations._JsocksListenPort)) {
            connect(screen, Services.TunnelPlus, "127.0.0.5", 11965);
        }

        String pdnsd = Utils.ReadFile(app, "pdnsd.conf");
        assertTrue(pdnsd.contains("server_port = " + Configurations._PdnsdListenPort + ";"));
        assertTrue(pdnsd.contains(" port = " + Configurations._PdnsdForwardPort + ";"));
        List<String> zebedee = commandLine(pid("zebedee-pid.pid"));
        assertTrue(zebedee.contains(Configurations._ZebedeeHttpPort + ":127.0.0.5:11965"));
        assertTrue(zebedee.contains(Configurations._PdnsdForwardPort + ":8.8.8.8:53"));
        ShadowVpnServiceBuilder vpn = ShadowVpnServiceBuilder.latest;
        // The values the tunnel passed to the VPN builder.
        assertEquals(asList("192.168.194.1/24"), vpn.addresses);
        assertEquals(asList("0.0.0.0/0"), vpn.routes);
        assertEquals(asList("8.8.8.8"), vpn.dnsServers);
        String tun2socks = String.join(" ", commandLine(pid("tun2socks-pid.pid")));
        assertTrue(tun2socks.contains("--tunfd " + vpn.descriptor.getFd() + " "));
        assertTrue(tun2socks.contains("--socks-server-addr 127.0.0.1:" + Configurations._JsocksListenPort + " "));
        assertTrue(tun2socks.endsWith("--dnsgw 192.168.194.1:" + Configurations._PdnsdListenPort));

        // Opens the activity that the connect step started.
        ConnectedActivity connected = launch(ConnectedActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals("Protocol : Tunnel+", connected.protocol.getText().toString());
        assertEquals("Server : Sweden", connected.country.getText().toString());

        List<Integer> pids = helperPids();
        assertTrue(Tun2Socks.ProcessExists(app));
        // Kills tun2socks from outside the app and waits until the app no longer sees the process;
        // the stop button must still tear everything down afterwards.
        Runtime.getRuntime().exec(new String[]{"kill", String.valueOf(pid("tun2socks-pid.pid"))}).waitFor();
        idleUntil(() -> !Tun2Socks.ProcessExists(app));

        connected.findViewById(R.id.activity_tunnel_stop_Service_btn).performClick();
        assertTornDown(pids);
        assertFalse(Tun2Socks.ProcessExists(app));
        assertEquals(startActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sslProxyChainsThroughStunnelUntilKillMe() throws Exception {
        startActivity screen = chooseOnStartScreen(3, "Finland");
        ServiceController<TunnelCore> tunnel = connect(screen, Services.sslProxy, "127.0.0.1", 4443);

        assertTrue(Utils.ReadFile(app, "stunnel.conf").contains(
                "accept = 127.0.0.1:" + Configurations._StunnelListenPort + "\nconnect = 127.0.0.1:4443\n"));
        List<String> dns = commandLine(pid("zebedeeDNS-pid.pid"));
        assertTrue(dns.contains("127.0.0.5"));
        assertTrue(dns.contains(Configurations._PdnsdForwardPort + ":8.8.8.8:53"));
        // The HTTP proxy listens on stunnel's port, so the SOCKS connection below must reach it as
        // an HTTP CONNECT to the target port, with the Basic credentials of the account recorded
        // by chooseOnStartScreen().
        try (HttpConnectProxy stunnel = new HttpConnectProxy(Configurations._StunnelListenPort);
             ServerSocket target = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
             Socket ignored = HttpConnectProxy.socksConnect(Configurations._JsocksListenPort, target.getLocalPort())) {
            assertEquals("CONNECT 127.0.0.1:" + target.getLocalPort() + " HTTP/1.0\r\n"
                    + "Proxy-Authorization: Basic dXNlcjpzZWNyZXQ=\r\n\r\n", stunnel.heads.get(0));
        }

        List<Integer> pids = helperPids();
        // A second start command that carries KillMe, with start id 2, tears the running tunnel
        // down.
        tunnel.withIntent(new Intent().putExtra("KillMe", true)).startCommand(0, 2);
        assertTornDown(pids);
    }

    @Test
    public void withoutVpnPermissionNothingConnects() {
        startActivity screen = chooseOnStartScreen(3, "Finland");
        // Shows the connecting dialog first so the test can check that a refused consent closes
        // it.
        screen.ConnectingDialog = new MaterialDialog.Builder(screen).content("Connecting To Server\nPlease Wait").progress(true, 0).cancelable(false).show();
        // A non-null prepare result makes the connect step ask for VPN consent, which the test
        // then cancels.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        ReflectionHelpers.callInstanceMethod(screen, "ConnectService",
                from(Services.class, Services.sslProxy), from(String.class, "127.0.0.1"), from(int.class, 4443));
        Intent consent = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertFalse(screen.ConnectingDialog.isShowing());

        // Starts TunnelCore directly in stunnel mode while consent is still missing. The test then
        // expects the service to stop running with no helper pid files left.
        Robolectric.buildService(TunnelCore.class, new Intent().putExtra("mode", TunnelCore.Modes.stunnel)
                .putExtra("stunnelServer", "127.0.0.1:4443").putExtra("dnsServer", "127.0.0.5")).create().startCommand(0, 1);
        idleUntil(() -> !TunnelCore.isServiceRunning && helperPids().isEmpty());
    }
}
