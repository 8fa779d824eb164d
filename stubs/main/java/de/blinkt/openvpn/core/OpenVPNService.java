/*
 * An intent without a known profile UUID only stops the service; otherwise getManagement stays
 * non-null until stopVPN or onDestroy, and whichever comes first posts NOPROCESS once.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN engine's service. It builds no tunnel and opens no connection: started
 * with a profile it reports connecting, then connected to that profile's server, through VpnStatus;
 * its management stops it again.
 */
public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    private final IBinder binder = new LocalBinder();
    private Management management;

    public interface Management {
        boolean stopVPN(boolean replaceConnection);
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null
                : ProfileManager.getInstance(this).get(intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        VpnStatus.updateStateString("CONNECTING", "Connecting to " + profile.mServerName,
                VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        management = new Management() {
            @Override
            public boolean stopVPN(boolean replaceConnection) {
                disconnected();
                stopSelf();
                return true;
            }
        };
        VpnStatus.updateStateString("CONNECTED", "Connected to " + profile.mServerName,
                VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    public Management getManagement() {
        return management;
    }

    private void disconnected() {
        if (management != null) {
            management = null;
            VpnStatus.updateStateString("NOPROCESS", "Not running", VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }

    @Override
    public void onDestroy() {
        disconnected();
        super.onDestroy();
    }
}
