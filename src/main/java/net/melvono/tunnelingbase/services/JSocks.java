package net.melvono.tunnelingbase.services;

import android.util.Log;

import com.valrotra.sourceforge.jsocks.protocol.InetRange;
import com.valrotra.sourceforge.jsocks.protocol.ProxyServer;
import com.valrotra.sourceforge.jsocks.server.IdentAuthenticator;

public class JSocks {
    private static ProxyServer pServer;

    public static int RunServer(int port, int ZebedeePort, String Username, String Password) {
        try {
            IdentAuthenticator localIdentAuthenticator = new IdentAuthenticator();
            InetRange range = new InetRange();
            range.add(".");
            localIdentAuthenticator.add(range, null);

            pServer = new ProxyServer(localIdentAuthenticator);
            String Credentials = String.format("%s:%s", Username, Password);
            pServer.setHttpProxy("127.0.0.1", ZebedeePort, Credentials);
            Log.e(Configurations.TAG, "JSOCKS : " + String.valueOf(ZebedeePort) + " " + String.valueOf(port));
            pServer.start(port);
            // -1 is returned once start returns, and -2 means that setup or start threw.
            return -1;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -2;
        }
    }

    public static void KillProcess() {
        if (pServer != null)
            pServer.stop();
    }
}
