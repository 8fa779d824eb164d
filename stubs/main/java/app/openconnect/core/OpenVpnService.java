package app.openconnect.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the OpenConnect engine's service. It opens no connection: idle (0) until it is
 * started with a known profile, then connected (5) until stopVPN() puts it to disconnected (6),
 * the states the app reads. Bound, it hands out itself.
 */
public class OpenVpnService extends Service {
    public static final String EXTRA_UUID_SUFFIX = ".UUID";
    private int connectionState = 0;
    final List<VPNConnector> connectors = new CopyOnWriteArrayList<>();
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ProfileManager.get(intent.getStringExtra(getPackageName() + EXTRA_UUID_SUFFIX)) != null)
            setConnectionState(5);
        return START_NOT_STICKY;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void stopVPN() {
        setConnectionState(6);
    }

    private void setConnectionState(int state) {
        connectionState = state;
        for (VPNConnector connector : connectors)
            connector.onUpdate(this);
    }
}
