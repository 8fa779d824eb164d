/*
 * Chains a tun device through local helpers: tun2socks reads the tunnel and sends traffic to a
 * SOCKS server in this process, which forwards it to a local HTTP proxy port used by the Zebedee
 * or stunnel helper, while pdnsd takes DNS. Each start reads settings from intent extras,
 * registers a stop receiver and calls RunVpn. RunVpn stops all helpers and the old tunnel, then
 * starts two threads. These threads share the static port fields in Configurations and coordinate
 * through two latches: the SOCKS thread waits for the HTTP port, and the other waits for the SOCKS
 * port before launching tun2socks.
 */
package net.melvono.tunnelingbase.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;

import com.valrotra.sourceforge.jsocks.protocol.InetRange;
import com.valrotra.sourceforge.jsocks.protocol.ProxyServer;
import com.valrotra.sourceforge.jsocks.server.IdentAuthenticator;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class TunnelCore extends VpnService {
    /**
     * Passed to AvailablePorts in most port lookups; the zebedee-mode SOCKS lookup passes 30
     * instead.
     */
    private static final int SeekPort = 60;

    /**
     * Intent extra keys. onStartCommand sets a field only when its key is present, so a start
     * without a key keeps the value from an earlier start.
     */
    public static final String __ZEBEDE_SERVER__ = "zserver";
    public static final String __USERNAME__ = "username";
    public static final String __PASSWORD__ = "password";
    public static final String __MODE__ = "mode";
    public static final String __DNS_SERVER__ = "dnsServer";
    public static final String __STUNNEL__SERVER__ = "stunnelServer";
    /**
     * Static so that a later start or onDestroy can interrupt the threads of an earlier run;
     * RunVpn replaces them.
     */
    static Thread jsocks;
    static Thread tun2socks;
    /**
     * The SOCKS server built by the jsocks thread, stopped on each restart and in onDestroy.
     */
    private static ProxyServer pServer;
    /**
     * Written by the tun2socks thread, and read by RunVpn and onDestroy to close it.
     */
    ParcelFileDescriptor mVPNDescriptor = null;
    String Username;
    String Password;
    String ZebedeeServer;
    String DnsServer;
    private Modes mode = Modes.zebedee;
    final Utils utilities = new Utils();
    PendingIntent pendingIntent;
    String StunnelServer=null;
    /**
     * Set true when RunVpn starts and false in onDestroy, so that other code can read it.
     */
    public static boolean isServiceRunning=false;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the sticky service, and nothing is
        // started then.
        if (intent != null) {
            // The "KillMe" extra tears the service down instead of starting it, and no other extra
            // is read in that case.
            if (intent.hasExtra("KillMe")) onDestroy();
            else {
                if (intent.hasExtra(__ZEBEDE_SERVER__)) ZebedeeServer = intent.getStringExtra(__ZEBEDE_SERVER__);
                if (intent.hasExtra(__USERNAME__)) Username = intent.getStringExtra(__USERNAME__);
                if (intent.hasExtra(__PASSWORD__)) Password = intent.getStringExtra(__PASSWORD__);
                // Modes is an enum and therefore Serializable. A missing mode keeps the current
                // one, which is zebedee by default.
                if (intent.hasExtra(__MODE__)) mode = (Modes) intent.getSerializableExtra(__MODE__);
                if (intent.hasExtra(__DNS_SERVER__)) DnsServer = intent.getStringExtra(__DNS_SERVER__);
                if (intent.hasExtra(__STUNNEL__SERVER__)) StunnelServer = intent.getStringExtra(__STUNNEL__SERVER__);

                IntentFilter filter = new IntentFilter();
                filter.addAction("com.vpnmakers.stop");
                // From API 33 an export flag is required; RECEIVER_NOT_EXPORTED keeps broadcasts
                // from other apps from reaching this receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
                else
                    registerReceiver(receiver, filter);

                // Runs on each start command, so a second start with new extras rebuilds the whole
                // chain.
                RunVpn(mode);
            }
        }
        // START_STICKY asks the system to restart the service after it is killed, which delivers
        // the null intent checked above.
        return START_STICKY;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The stop action ends the service through killme, which runs the same teardown as
            // onDestroy.
            if (intent.getAction().equals("com.vpnmakers.stop"))
                killme();
        }
    };

    private void RunVpn(Modes mode) {
        isServiceRunning=true;

        // All helpers are stopped first, so their ports and pid files are released before the new
        // run picks ports.
        Zebedee.KillProcess(getBaseContext());
        Zebedee.KillDnsProcess(getBaseContext());
        stunnel.KillProcess();
        Pdnsd.KillProcess(getBaseContext());
        Tun2Socks.KillProcess(getBaseContext());

        try {
            // On a first start these fields are still null, so the calls throw; the catch lets the
            // restart go on.
            jsocks.interrupt();
            tun2socks.interrupt();
            pServer.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // The tunnel of an earlier start is closed before a new one is built.
            if (mVPNDescriptor != null) mVPNDescriptor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Any mode other than zebedee takes the stunnel path.
        if (mode == Modes.zebedee) RunZebedeeVPN();
        else RunStunnelVPN();
    }

    private void RunZebedeeVPN() {
        // Each thread moves its own ports, and waits on these for the port that the other moves.
        final CountDownLatch socksPortChosen = new CountDownLatch(1);
        final CountDownLatch httpPortChosen = new CountDownLatch(1);
        jsocks = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        {
                            try {
                                // The delay gives the other thread a start on its port setup
                                // before the SOCKS server binds; an interrupt ends this run.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }

                            // Example: if 1080 is taken and AvailablePorts returns [1081, ...],
                            // the server starts on 1081. An empty list keeps the busy port.
                            if (!utilities.IsPortAvailable(Configurations._JsocksListenPort)) {
                                List<Integer> ports = utilities.AvailablePorts(Configurations._JsocksListenPort, 30);
                                if (ports.size() > 0) Configurations._JsocksListenPort = ports.get(0);
                            }
                            // Counted down as soon as the port is fixed, because the tun2socks
                            // thread needs only the number, not a running server.
                            socksPortChosen.countDown();

                            IdentAuthenticator localIdentAuthenticator = new IdentAuthenticator();
                            InetRange range = new InetRange();
                            range.add(".");
                            localIdentAuthenticator.add(range, null);

                            pServer = new ProxyServer(localIdentAuthenticator);
                            String Credentials = String.format("%s:%s", Username, Password);
                            try {
                                // The HTTP port is chosen by the other thread, so the proxy target
                                // is read only after its latch opens. An interrupt ends the thread
                                // here.
                                httpPortChosen.await();
                            } catch (InterruptedException e) {
                                return;
                            }
                            pServer.setHttpProxy("127.0.0.1", Configurations._ZebedeeHttpPort, Credentials);
                            pServer.start(Configurations._JsocksListenPort);
                        }
                    }
                });


        tun2socks = new Thread(new Runnable() {
            @Override
            public void run() {

                // pdnsd's listen and forward ports are moved off busy values before the config is
                // written with them.
                if (!utilities.IsPortAvailable(Configurations._PdnsdListenPort)) {
                    List<Integer> ports = utilities.AvailablePorts(Configurations._PdnsdListenPort, SeekPort);
                    if (ports.size() > 0) Configurations._PdnsdListenPort = ports.get(0);
                }
                if (!utilities.IsPortAvailable(Configurations._PdnsdForwardPort)) {
                    List<Integer> ports = utilities.AvailablePorts(Configurations._PdnsdForwardPort, SeekPort);
                    if (ports.size() > 0) Configurations._PdnsdForwardPort = ports.get(0);
                }

                int result = Pdnsd.RunProcess(getBaseContext(), Configurations._PdnsdListenPort, Configurations._PdnsdForwardPort);
                Log.d(Configurations.TAG, String.format("PDNSD Stopped Working : %s", result));

                if (!utilities.IsPortAvailable(Configurations._ZebedeeHttpPort)) {
                    List<Integer> ports = utilities.AvailablePorts(Configurations._ZebedeeHttpPort, SeekPort);
                    if (ports.size() > 0) Configurations._ZebedeeHttpPort = ports.get(0);
                }
                // Opened after the HTTP port is settled and before Zebedee.RunProcess, which takes
                // no port argument.
                httpPortChosen.countDown();
                // The thread reaches the tunnel setup only after Zebedee.RunProcess returns.
                result = Zebedee.RunProcess(getBaseContext(), ZebedeeServer, DnsServer);
                Log.d(Configurations.TAG, String.format("Zebedee Stopped Working : %s", result));

                Builder mVPNBuilder = new Builder();

                mVPNBuilder.setMtu(1500);
                mVPNBuilder.addRoute("0.0.0.0", 0);
                mVPNBuilder.addAddress("192.168.194.1", 24);
                mVPNBuilder.addDnsServer("8.8.8.8");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // allowFamily lets IPv6 traffic bypass the tunnel, since no IPv6 address or
                    // route is added and that family would otherwise be blocked.
                    mVPNBuilder.allowFamily(OsConstants.AF_INET6);
                    try {
                        // Excluding this package keeps the SOCKS server and the helper processes
                        // under its uid off the tunnel, so their upstream connections don't loop
                        // back into it.
                        mVPNBuilder.addDisallowedApplication(getBaseContext().getPackageName());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }
                // establish returns null if VPN permission has not been granted; the service
                // then stops.
                mVPNDescriptor = mVPNBuilder
                        .setSession("TunnelCore")
                        .setConfigureIntent(pendingIntent)
                        .establish();
                if (mVPNDescriptor == null) {
                    killme();
                    return;
                }

                Log.d(Configurations.TAG, "VPN Service Established");

                // tun2socks sends traffic to the SOCKS port and DNS to the pdnsd port, so the
                // values must be the ones chosen above and by the SOCKS thread.
                try {
                    socksPortChosen.await();
                } catch (InterruptedException e) {
                    return;
                }
                // Passes the tun fd and the final ports. getProcessCommand also kills any older
                // tun2socks before this run.
                String cmd = Tun2Socks.getProcessCommand(getBaseContext()
                        , mVPNDescriptor.getFd()
                        , Configurations._JsocksListenPort
                        , Configurations._PdnsdListenPort);

                Log.d(Configurations.TAG, "Executing Tun2socks");
                yyf.shadowsocks.jni.System.exec(cmd);
            }
        });

        jsocks.start();
        tun2socks.start();

    }

    /**
     * Uses the same two-thread scheme as RunZebedeeVPN, but the SOCKS server chains to the stunnel
     * port. The second thread also starts a Zebedee DNS process and stunnel before building the
     * tunnel.
     */
    private void RunStunnelVPN() {
        final CountDownLatch socksPortChosen = new CountDownLatch(1);
        final CountDownLatch httpPortChosen = new CountDownLatch(1);
        jsocks = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }

                            if (!utilities.IsPortAvailable(Configurations._JsocksListenPort)) {
                                List<Integer> ports = utilities.AvailablePorts(Configurations._JsocksListenPort, SeekPort);
                                if (ports.size() > 0) Configurations._JsocksListenPort = ports.get(0);
                            }
                            socksPortChosen.countDown();

                            IdentAuthenticator localIdentAuthenticator = new IdentAuthenticator();
                            InetRange range = new InetRange();
                            range.add(".");
                            localIdentAuthenticator.add(range, null);

                            pServer = new ProxyServer(localIdentAuthenticator);
                            String Credentials = String.format("%s:%s", Username, Password);
                            try {
                                httpPortChosen.await();
                            } catch (InterruptedException e) {
                                return;
                            }
                            // The HTTP proxy here is the stunnel listen port, chosen by the other
                            // thread before its latch opens.
                            pServer.setHttpProxy("127.0.0.1", Configurations._StunnelListenPort, Credentials);
                            pServer.start(Configurations._JsocksListenPort);
                        }
                    }
                });


        tun2socks = new Thread(new Runnable() {
            @Override
            public void run() {

                if (!utilities.IsPortAvailable(Configurations._PdnsdListenPort)) {
                    List<Integer> ports = utilities.AvailablePorts(Configurations._PdnsdListenPort, SeekPort);
                    if (ports.size() > 0) Configurations._PdnsdListenPort = ports.get(0);
                }
                if (!utilities.IsPortAvailable(Configurations._PdnsdForwardPort)) {
                    List<Integer> ports = utilities.AvailablePorts(Configurations._PdnsdForwardPort, SeekPort);
                    if (ports.size() > 0) Configurations._PdnsdForwardPort = ports.get(0);
                }
                // The stunnel port is settled along with pdnsd's before the latch opens, so the
                // SOCKS server can be set up while pdnsd, the Zebedee DNS process and stunnel are
                // still being started.
                if (!utilities.IsPortAvailable(Configurations._StunnelListenPort)) {
                    List<Integer> ports = utilities.AvailablePorts(Configurations._StunnelListenPort, SeekPort);
                    if (ports.size() > 0) Configurations._StunnelListenPort = ports.get(0);
                }
                httpPortChosen.countDown();

                int result = Pdnsd.RunProcess(getBaseContext(), Configurations._PdnsdListenPort, Configurations._PdnsdForwardPort);
                Log.d(Configurations.TAG, String.format("PDNSD Stopped Working : %s", result));

                result = Zebedee.RunDnsProcess(getBaseContext(), DnsServer, "8.8.8.8:53");
                Log.d(Configurations.TAG, String.format("Zebedee DNS Stopped Working : %s", result));

                // stunnel listens on the port chosen above and connects to StunnelServer. Each
                // helper must return before the next one, and before the tunnel, starts.
                result = stunnel.RunProcess(getBaseContext(), Configurations._StunnelListenPort, StunnelServer);
                Log.d(Configurations.TAG, String.format("Stunnel DNS Stopped Working : %s", result));

                Builder mVPNBuilder = new Builder();

                mVPNBuilder.setMtu(1500);
                mVPNBuilder.addRoute("0.0.0.0", 0);
                mVPNBuilder.addAddress("192.168.194.1", 24);
                mVPNBuilder.addDnsServer("8.8.8.8");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mVPNBuilder.allowFamily(OsConstants.AF_INET6);
                    try {
                        mVPNBuilder.addDisallowedApplication(getBaseContext().getPackageName());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }
                // Uses the same tunnel settings as zebedee mode; only the session label differs.
                mVPNDescriptor = mVPNBuilder
                        .setSession("NextVPN")
                        .setConfigureIntent(pendingIntent)
                        .establish();
                if (mVPNDescriptor == null) {
                    killme();
                    return;
                }

                Log.d(Configurations.TAG, "VPN Service Established");

                try {
                    // As in zebedee mode, tun2socks is launched only once the SOCKS port is final.
                    socksPortChosen.await();
                } catch (InterruptedException e) {
                    return;
                }
                String cmd = Tun2Socks.getProcessCommand(getBaseContext()
                        , mVPNDescriptor.getFd()
                        , Configurations._JsocksListenPort
                        , Configurations._PdnsdListenPort);

                Log.d(Configurations.TAG, "Executing Tun2socks");
                yyf.shadowsocks.jni.System.exec(cmd);
            }
        });

        jsocks.start();
        tun2socks.start();

    }




    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws when the receiver isn't registered, for example when no
            // start ever got past the KillMe check; the catch absorbs it.
            unregisterReceiver(receiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        isServiceRunning=false;

        Zebedee.KillProcess(getBaseContext());
        Zebedee.KillDnsProcess(getBaseContext());
        stunnel.KillProcess();
        Pdnsd.KillProcess(getBaseContext());
        Tun2Socks.KillProcess(getBaseContext());

        try {
            // The thread fields are null before any run; the catches absorb that.
            jsocks.interrupt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            tun2socks.interrupt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            pServer.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (mVPNDescriptor != null) {
            try {
                mVPNDescriptor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // stopSelf asks the system to stop the service. The tunnel is closed above, so the VPN
        // drops at once.
        stopSelf();
        super.onDestroy();
    }

    /**
     * Runs the same teardown as onDestroy. It is called from the stop broadcast and when establish
     * returns null.
     */
    public void killme() {
        onDestroy();
    }

    /**
     * Chosen by the __MODE__ extra; zebedee is the default.
     */
    public enum Modes {zebedee, stunnel}
}
