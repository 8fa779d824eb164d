/*
 * Shows the connected screen: server, protocol and a duration that updates every 100 ms from the
 * stored connection start time. It watches each kind of service through its own channel: a
 * VPNConnector for Cisco, a VpnStatus listener for OpenVPN and sslVPN, and the TunnelCore running
 * flag for the proxy services. When one of these reports a disconnect, it reopens startActivity
 * and finishes. The listener and both service bindings are set up in onResume and released in
 * onPause, so a disconnect while paused is caught by the level check on the next resume.
 */
package net.melvono.tunnelingbase;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.melvono.tunnelingbase.services.TunnelCore;
import net.melvono.tunnelingbase.startActivity.Services;

public class ConnectedActivity extends AppCompatActivity {
    TextView country, protocol, duration;
    /**
     * Numeric service id 0 to 4, read from the intent or preferences; idToService maps any other
     * value to None.
     */
    int SelectedService;
    private VPNConnector mConn;
    protected OpenVPNService mService;

    @Override
    protected void onResume() {
        super.onResume();
        // An intent extra takes priority over the stored preference; the fallback 0 maps to Cisco.
        if (getIntent().hasExtra("SelectedService"))
            SelectedService = getIntent().getIntExtra("SelectedService", 0);
        else
            SelectedService = SharedPreferenceHelper.getSharedPreferenceInt(ConnectedActivity.this, "SelectedService", 0);

        // A fresh connector is built on every resume and unbound in onPause. Its onUpdate is the
        // only path that closes the screen for Cisco.
        mConn = new VPNConnector(this, false) {

            @Override
            public void onUpdate(OpenVpnService service) {
                int ss = service.getConnectionState();
                Log.e("Status", String.valueOf(ss));
                if (ss == 6) {
                    if (idToService(SelectedService) == Services.Cisco) {
                        ShowStartIntent(Services.Cisco);
                    }
                }
            }
        };
        // Proxy services have no state callback here, so the running flag is checked only at
        // resume.
        if ((idToService(SelectedService) == Services.sslProxy || idToService(SelectedService) == Services.TunnelPlus) && !TunnelCore.isServiceRunning) {
            ShowStartIntent(idToService(SelectedService));
        }
        try {

            // The listener is absent while paused, so this reads the last recorded level to catch
            // a disconnect that happened meanwhile.
            if (VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED && (idToService(SelectedService) == Services.OpenVPN || idToService(SelectedService) == Services.sslVPN)) {
                ShowStartIntent(idToService(SelectedService));
            }

            VpnStatus.addStateListener(stateListener);
        }catch (Exception er){
            er.printStackTrace();
        }

        try {
            // The binding supplies mService to the disconnect button. BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent myintent = new Intent(this, OpenVPNService.class);
            myintent.setAction("de.blinkt.openvpn.START_SERVICE");
            bindService(myintent, mConnection, Context.BIND_AUTO_CREATE);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Removes the "country" and "connected" keys that onCreate and timerTask read, opens the start
     * screen and finishes this one.
     */
    private void ShowStartIntent(Services sel) {
        Intent i = new Intent(ConnectedActivity.this, startActivity.class);
        startActivity(i);
        SharedPreferenceHelper.delSharedPreferenceKey(mContext, "country");
        SharedPreferenceHelper.delSharedPreferenceKey(mContext, "connected");

        finish();
    }

    /**
     * Created with the activity on the main thread, so timerTask runs on the UI thread and may
     * touch views.
     */
    Handler timer = new Handler();
    final Context mContext = this;

    /**
     * The cast to LocalBinder holds only when the service runs in this process.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Cast the IBinder and get the service instance
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };


    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pairs with addStateListener in onResume, so no callback reaches this activity while
            // paused.
            VpnStatus.removeStateListener(stateListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mConn.service != null)
            Log.d("TAG", String.valueOf(mConn.service.getConnectionState()));
        mConn.unbind();
        try {
            // unbindService throws IllegalArgumentException when the connection is not registered;
            // the catch absorbs that.
            unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reacts only to LEVEL_NOTCONNECTED and only for OpenVPN or sslVPN; other levels and services
     * are ignored.
     */
    VpnStatus.StateListener stateListener = new VpnStatus.StateListener() {

        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
            if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                if (idToService(SelectedService) == Services.OpenVPN || idToService(SelectedService) == Services.sslVPN) {
                    ShowStartIntent(idToService(SelectedService));
                }
            }
        }
    };


    /**
     * Formats elapsed time as hours, minutes and seconds. Example: 3,723,000 ms gives hours 1,
     * minutes 62 - 60 = 2 and seconds 3723 - 3720 = 3, so "01:02:03". Hours are not capped, so
     * 90,000,000 ms shows "25:00:00".
     */
    Runnable timerTask = new Runnable() {

        @Override
        public void run() {
            // A fixed English pattern, unlike the string resource onCreate uses.
            String durationFormat = "Duration : %s";
            // When no start time is cached, the stored "connected" value is parsed and cached, so
            // later ticks take the else branch and skip parsing.
            if (SharedStaticVars.ConnectedOn == null) {

                String connectedOn = SharedPreferenceHelper.getSharedPreferenceString(getBaseContext(), "connected", "0");
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                Date date1 = null;
                try {
                    date1 = format.parse(connectedOn);
                    SharedStaticVars.ConnectedOn = date1;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Date date2 = new Date();
                long difference = date2.getTime() - date1.getTime();
                String durationValue = String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(difference),
                        TimeUnit.MILLISECONDS.toMinutes(difference) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(difference)),
                        TimeUnit.MILLISECONDS.toSeconds(difference) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(difference)));
                durationFormat = String.format(Locale.ENGLISH, durationFormat, durationValue);
                duration.setText(durationFormat);
            } else {
                Date date2 = new Date();
                long difference = date2.getTime() - SharedStaticVars.ConnectedOn.getTime();
                String durationValue = String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(difference),
                        TimeUnit.MILLISECONDS.toMinutes(difference) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(difference)),
                        TimeUnit.MILLISECONDS.toSeconds(difference) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(difference)));
                durationFormat = String.format(Locale.ENGLISH, durationFormat, durationValue);
                duration.setText(durationFormat);
            }
            // Reposts itself every 100 ms until onDestroy removes this callback.
            timer.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);
        // Each format is filled below through String.format with exactly one value.
        String protocolFormat = getResources().getString(R.string.str_protocol);
        String countryFormat = getResources().getString(R.string.str_server);
        String durationFormat = getResources().getString(R.string.str_duration);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        // Extras from the launching intent take priority; otherwise the values come from
        // preferences.
        if (getIntent().hasExtra("connectedOn")) {

            String connectedOn = getIntent().getStringExtra("connectedOn");
            Date date1 = null;
            try {
                date1 = format.parse(connectedOn);
                // Caching the parsed date here means timerTask uses it directly instead of
                // reparsing.
                SharedStaticVars.ConnectedOn = date1;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Date date2 = new Date();
            long difference = date2.getTime() - date1.getTime();
            String Country = getIntent().getStringExtra("country");
            SelectedService = getIntent().getIntExtra("SelectedService", 0);
            String Protocol = "";
            // Same ids as idToService but gives display labels; an unknown id leaves Protocol
            // empty.
            switch (SelectedService) {
                case 0:
                    Protocol = "Cisco";
                    break;
                case 1:
                    Protocol = "OpenVPN";
                    break;
                case 2:
                    Protocol = "sslVPN";
                    break;
                case 3:
                    Protocol = "sslProxy";
                    break;
                case 4:
                    Protocol = "Tunnel+";
                    break;
            }
            String durationValue = String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(difference),
                    TimeUnit.MILLISECONDS.toMinutes(difference) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(difference)),
                    TimeUnit.MILLISECONDS.toSeconds(difference) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(difference)));
            durationFormat = String.format(Locale.ENGLISH, durationFormat, durationValue);
            protocolFormat = String.format(Locale.ENGLISH, protocolFormat, Protocol);
            countryFormat = String.format(Locale.ENGLISH, countryFormat, Country);


        } else {
            String Country = SharedPreferenceHelper.getSharedPreferenceString(ConnectedActivity.this, "country", "");
            // The fallback "0" does not match the yyyy-MM-dd HH:mm:ss pattern, so parsing fails
            // when the key is missing.
            String connectedOn = SharedPreferenceHelper.getSharedPreferenceString(ConnectedActivity.this, "connected", "0");
            SelectedService = SharedPreferenceHelper.getSharedPreferenceInt(this, "SelectedService", 0);
            String Protocol = "";
            switch (SelectedService) {
                case 0:
                    Protocol = "Cisco";
                    break;
                case 1:
                    Protocol = "OpenVPN";
                    break;
                case 2:
                    Protocol = "sslVPN";
                    break;
                case 3:
                    Protocol = "sslProxy";
                    break;
                case 4:
                    Protocol = "Tunnel+";
                    break;
            }
            Date date1 = null;
            try {
                date1 = format.parse(connectedOn);
                SharedStaticVars.ConnectedOn = date1;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Date date2 = new Date();
            long difference = date2.getTime() - date1.getTime();
            String durationValue = String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(difference),
                    TimeUnit.MILLISECONDS.toMinutes(difference) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(difference)),
                    TimeUnit.MILLISECONDS.toSeconds(difference) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(difference)));
            durationFormat = String.format(Locale.ENGLISH, durationFormat, durationValue);
            protocolFormat = String.format(Locale.ENGLISH, protocolFormat, Protocol);
            countryFormat = String.format(Locale.ENGLISH, countryFormat, Country);

        }
        // The views must be looked up before the first tick, because timerTask writes to duration.
        country = findViewById(R.id.activity_tunnel_server_name_tv);
        protocol = findViewById(R.id.activity_tunnel_protocol_tv);
        duration = findViewById(R.id.activity_tunnel_duration_tv);
        duration.setText(durationFormat);
        country.setText(countryFormat);
        protocol.setText(protocolFormat);
        // The first tick runs after 100 ms; timerTask then reposts itself.
        timer.postDelayed(timerTask, 100);
        Button btnDisconnect = findViewById(R.id.activity_tunnel_stop_Service_btn);


        btnDisconnect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Proxy services are told to stop by broadcast, and the screen closes at once
                // without waiting for confirmation.
                if (idToService(SelectedService) == Services.sslProxy || idToService(SelectedService) == Services.TunnelPlus) {
                    Intent intent = new Intent("com.vpnmakers.stop");
                    sendBroadcast(intent);
                    ShowStartIntent(idToService(SelectedService));
                } else if (idToService(SelectedService) == Services.Cisco) {
                    // Cisco is stopped only in state 5, once the connector is bound, and the screen
                    // stays open until onUpdate reports state 6.
                    if (mConn.service != null && mConn.service.getConnectionState() == 5)
                        mConn.service.stopVPN();
                } else if (idToService(SelectedService) == Services.sslVPN || idToService(SelectedService) == Services.OpenVPN) {
                    // Management stop, profile update and service stop each sit in their own try,
                    // so a failure in the first still lets the second block run before leaving.
                    try {
                        if (mService != null && mService.getManagement() != null)
                            mService.getManagement().stopVPN(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        ProfileManager.setConntectedVpnProfileDisconnected(mContext);
                        Intent intent = new Intent(mContext, OpenVPNService.class);
                        intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
                        stopService(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ShowStartIntent(idToService(SelectedService));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending callback stops the self-reposting loop.
        timer.removeCallbacks(timerTask);
    }

    /**
     * Translates the stored numeric id into the Services enum, with None for any value outside 0
     * to 4.
     */
    private Services idToService(int serviceId) {
        Services service = Services.None;
        switch (serviceId) {
            case 0:
                service = Services.Cisco;
                break;
            case 1:
                service = Services.OpenVPN;
                break;
            case 2:
                service = Services.sslVPN;
                break;
            case 3:
                service = Services.sslProxy;
                break;
            case 4:
                service = Services.TunnelPlus;
                break;
        }
        return service;
    }
}
