package net.melvono.tunnelingbase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.melvono.tunnelingbase.services.Cisco;
import net.melvono.tunnelingbase.services.OpenVPN;
import net.melvono.tunnelingbase.services.TunnelCore;
import net.melvono.tunnelingbase.services.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class startActivity extends AppCompatActivity {

    Spinner spnServices;
    Spinner spnCountries;
    EditText Username;
    EditText Password;
    View btnWebsite;
    Button btnConnect;
    private VPNConnector mConn;
    MaterialDialog ConnectingDialog;
    /**
     * Country of the server entry last inspected by the connect loop; SaveSettings,
     * ShowConnectedIntent and the analytics event read it. Being static, it keeps its value when
     * the activity is recreated within the same process.
     */
    private static String Country;
    /**
     * "host:port" string built by the port-based ConnectService overload and read by
     * onActivityResult for the TunnelCore extras. Being static, the value set before the
     * permission prompt is still there when the result arrives.
     */
    private static String RemoteServer;
    Handler handler = new Handler();
    /**
     * Static service choice, overwritten in onCreate from the stored "SelectedService" preference
     * and again on each connect attempt.
     */
    private static Services SelectedService = Services.Cisco;
    /**
     * Raw stored spinner position, used only to restore the service spinner's selection.
     */
    int selectedIndex = 0;
    /**
     * The switches in idToService, SaveSettings and ShowConnectedIntent map spinner positions 0 to
     * 4 onto the first five constants in this order; None is what idToService returns for any
     * other id.
     */
    enum Services {
        Cisco,
        OpenVPN,
        sslVPN,
        sslProxy,
        TunnelPlus,
        None
    }
    /**
     * Chooses which base64 profile template in the server list's "Options" object VPNProfile
     * decodes.
     */
    enum OVPNTypes {
        TCP,
        UDP
    }

    CheckBox RememberMe;
    final Context context = this;
    MaterialDialog dialog;
    /**
     * Broadcast action whose only effect here is to close the connecting dialog through the
     * receiver below.
     */
    IntentFilter filter = new IntentFilter("de.blinkt.openvpn.DISCONNECT_VPN");
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectingDialog != null){
                ConnectingDialog.dismiss();
            }
        }
    };
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Undoes everything onResume set up. It relies on onResume having assigned mConn first.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The bound service can still be null if binding had not finished before the pause.
        if (mConn.service != null) {
            Log.d("TAG", String.valueOf(mConn.service.getConnectionState()));
        }
        mConn.unbind();
        if (OpenVpnListener != null){
            try{
                VpnStatus.removeStateListener(OpenVpnListener);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // unregisterReceiver throws when the receiver is not registered (for example if
        // registration failed in onResume), so the error is swallowed.
        try {
            unregisterReceiver(receiver);
        }catch (Exception ex){}
    }

    /**
     * Builds a fresh VPNConnector on each resume because onPause unbinds the previous one. It also
     * re-registers the receiver and the OpenVPN listener.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            registerReceiver(receiver, filter);
        }catch (Exception ex){}
        mConn = new VPNConnector(startActivity.this, false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                // States are compared as raw numbers. State 6 shows a "Disconnected" toast and
                // closes the connecting dialog only when Cisco is the selected service. State 5
                // always opens the connected screen as Cisco.
                int state = service.getConnectionState();
                Log.e("Status", String.valueOf(state));
                if (state == 6){
                    Toast.makeText(context, "Disconnected", Toast.LENGTH_LONG).show();
                    if (ConnectingDialog != null && SelectedService == Services.Cisco)
                        ConnectingDialog.dismiss();
                }else if (state == 5){
                    ShowConnectedIntent(Services.Cisco);
                }
            }
        };
        // If the tunnel service is already running, the screen skips straight to
        // ConnectedActivity, using the service restored from preferences.
        if (TunnelCore.isServiceRunning){
            ShowConnectedIntent(SelectedService);
        }
        try {
            // OpenVpnListener is a field initialised at declaration, so it already exists here
            // even though it is declared at the end of the class.
            VpnStatus.addStateListener(OpenVpnListener);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Turns a stored spinner position back into a service; for example 3 gives sslProxy, and an
     * unknown value such as 7 gives None.
     */
    private Services idToService(int id){
        Services services = Services.None;
        switch (id) {
            case 0:
                services = Services.Cisco;
                break;
            case 1:
                services = Services.OpenVPN;
                break;
            case 2:
                services = Services.sslVPN;
                break;
            case 3:
                services = Services.sslProxy;
                break;
            case 4:
                services = Services.TunnelPlus;
                break;
        }
        return services;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        SharedStaticVars.isAppRunning = true;

        spnServices = findViewById(R.id.spnServices);
        spnCountries = findViewById(R.id.spnCountries);
        Username = findViewById(R.id.txtUsername);
        Password = findViewById(R.id.txtPassword);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Both reads use the same preference key with default 0, so the enum choice and the
        // spinner index always agree.
        SelectedService = idToService(SharedPreferenceHelper.getSharedPreferenceInt(context, "SelectedService", 0));
        selectedIndex = SharedPreferenceHelper.getSharedPreferenceInt(context, "SelectedService", 0);
        btnWebsite = findViewById(R.id.btnWebsite);
        btnWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until the server list has been loaded; a missing "Options" object
                // or "WebsiteURL" entry is only logged.
                if (SharedStaticVars.response != null) {
                    try {
                        String url = SharedStaticVars.response.getJSONObject("Options").getString("WebsiteURL");
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        RememberMe = findViewById(R.id.chkSave);
        btnConnect = findViewById(R.id.btnConnect);
        Username.setText(SharedPreferenceHelper.getSharedPreferenceString(context, "app_username", ""));
        Password.setText(SharedPreferenceHelper.getSharedPreferenceString(context, "app_password", ""));
        RememberMe.setChecked(SharedPreferenceHelper.getSharedPreferenceBoolean(context, "app_remember", false));
        // Re-fills the country spinner whenever the service changes. The positions here follow the
        // same 0 to 4 order as idToService, and the change is ignored while no server list is
        // loaded.
        spnServices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (SharedStaticVars.response != null) {
                    switch (position) {
                        case 0:
                            FillCountries(SharedStaticVars.response, Services.Cisco);
                            break;
                        case 1:
                            FillCountries(SharedStaticVars.response, Services.OpenVPN);
                            break;
                        case 2:
                            FillCountries(SharedStaticVars.response, Services.sslVPN);
                            break;
                        case 3:
                            FillCountries(SharedStaticVars.response, Services.sslProxy);
                            break;
                        case 4:
                            FillCountries(SharedStaticVars.response, Services.TunnelPlus);
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spnServices.setSelection(selectedIndex);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only fields are rejected, but the untrimmed text is what
                // gets sent and stored.
                if (Username.getText().toString().trim().length() == 0 || Password.getText().toString().trim().length() == 0) {
                    Toast.makeText(context, "Please enter username and password.", Toast.LENGTH_LONG).show();
                } else {
                    if (!ConnectivityHelper.isConnected(context)) {
                        new MaterialDialog.Builder(context).content("There is problem with internet connection. Please connect to internet before using SampleTunnel").positiveText("OK").cancelable(false).show();
                    } else {
                        // Username and password travel as URI-encoded path segments, so a value
                        // such as "a b" is sent as "a%20b".
                        String vurl = String.format(Locale.ENGLISH, "https://api.tunnel-service.example/api/check/%s/%s", Uri.encode(Username.getText().toString()), Uri.encode(Password.getText().toString()));
                        AsyncHttpClient validationClient = new AsyncHttpClient();
                        validationClient.get(context, vurl, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    // A reply without "status" does nothing visible beyond the
                                    // loading dialog closing in onFinish.
                                    if (response.has("status")) {
                                        if (ConnectingDialog != null)
                                            ConnectingDialog.dismiss();
                                        // This dialog outlives the request. It is closed by
                                        // ShowConnectedIntent, a declined VPN permission, the
                                        // disconnect broadcast, state 6 for Cisco, wrong
                                        // credentials or any exception below.
                                        ConnectingDialog = new MaterialDialog.Builder(context).content("Connecting To Server\nPlease Wait").progress(true, 0).cancelable(false).show();
                                        // The event is logged before the status is checked. It
                                        // uses the previously stored username and the Country left
                                        // over from the last connect attempt.
                                        Bundle bundle = new Bundle();
                                        bundle.putString("Username", SharedPreferenceHelper.getSharedPreferenceString(context, "krn_username", "NOT_LOGGEDIN"));
                                        bundle.putString("SelectedService", SelectedService.toString());
                                        bundle.putString("Country", Country);
                                        mFirebaseAnalytics.logEvent("ConnectionInfo", bundle);
                                        if (response.getString("status").equals("1")) {
                                            // Remember Me either stores the credentials for
                                            // pre-filling the fields or clears them.
                                            if (RememberMe.isChecked()) {
                                                SharedPreferenceHelper.setSharedPreferenceString(context, "app_username", Username.getText().toString());
                                                SharedPreferenceHelper.setSharedPreferenceString(context, "app_password", Password.getText().toString());
                                                SharedPreferenceHelper.setSharedPreferenceBoolean(context, "app_remember", true);
                                            } else {
                                                SharedPreferenceHelper.setSharedPreferenceString(context, "app_username", "");
                                                SharedPreferenceHelper.setSharedPreferenceString(context, "app_password", "");
                                                SharedPreferenceHelper.setSharedPreferenceBoolean(context, "app_remember", false);
                                            }
                                            // These copies are written on every successful login
                                            // whatever Remember Me says. VPNProfile,
                                            // onActivityResult, ShowConnectedIntent's analytics
                                            // and the analytics event all read them.
                                            SharedPreferenceHelper.setSharedPreferenceString(context, "krn_username", Username.getText().toString());
                                            SharedPreferenceHelper.setSharedPreferenceString(context, "krn_password", Password.getText().toString());
                                            JSONArray JService = null;
                                            // The expiry is parsed as midnight at the start of
                                            // that day in the device's time zone, so any time on
                                            // the expiry day itself already compares as later and
                                            // counts as expired.
                                            String et = response.getString("expiretime");
                                            SimpleDateFormat exTime = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                            Date expire = exTime.parse(et);
                                            Date today = new Date();
                                            if (today.compareTo(expire) > 0) {
                                                // An expired account gets a dialog whose button
                                                // opens the "ExtendURL" option from the server list;
                                                // no connection is attempted.
                                                new MaterialDialog.Builder(context).content("اعتبار اکانت شما تمام شده است شما میتوانید با فشار دادن کلید زیر اعتبار خود را تمدید کنید.").positiveText("EXTEND").onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        try {
                                                            String url = SharedStaticVars.response.getJSONObject("Options").getString("ExtendURL");
                                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                                            i.setData(Uri.parse(url));
                                                            startActivity(i);
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                }).show();
                                            } else {
                                                // The spinner position decides both the service and
                                                // which JSON array is searched; sslVPN reads the
                                                // "OpenVPN" array, and sslProxy reads "Stunnel".
                                                int service = spnServices.getSelectedItemPosition();
                                                String CountryName = (String) spnCountries.getSelectedItem();
                                                switch (service) {
                                                    case 0:
                                                        SelectedService = Services.Cisco;
                                                        JService = SharedStaticVars.response.getJSONArray("Cisco");
                                                        break;
                                                    case 1:
                                                        SelectedService = Services.OpenVPN;
                                                        JService = SharedStaticVars.response.getJSONArray("OpenVPN");
                                                        break;
                                                    case 2:
                                                        SelectedService = Services.sslVPN;
                                                        JService = SharedStaticVars.response.getJSONArray("OpenVPN");
                                                        break;
                                                    case 3:
                                                        SelectedService = Services.sslProxy;
                                                        JService = SharedStaticVars.response.getJSONArray("Stunnel");
                                                        break;
                                                    case 4:
                                                        SelectedService = Services.TunnelPlus;
                                                        JService = SharedStaticVars.response.getJSONArray("TunnelPlus");
                                                        break;
                                                }
                                                // Every entry is checked and every match calls
                                                // ConnectService, so duplicate country entries would
                                                // start more than one connection attempt.
                                                for (int i = 0; i < JService.length(); i++) {
                                                    if (!SelectedService.equals(Services.OpenVPN)) {
                                                        // Country is overwritten for each non-OpenVPN entry
                                                        // inspected, so when nothing matches it ends up
                                                        // holding the last entry's country.
                                                        Country = JService.getJSONObject(i).getString("Country");
                                                        if (Country.equals(CountryName)) {
                                                            switch (SelectedService) {
                                                                case sslProxy:
                                                                    ConnectService(SelectedService, JService.getJSONObject(i).getString("Server"), JService.getJSONObject(i).getInt("Port"));
                                                                    break;
                                                                case TunnelPlus:
                                                                    ConnectService(SelectedService, JService.getJSONObject(i).getString("Server"), JService.getJSONObject(i).getInt("Port"));
                                                                    break;
                                                                case Cisco:
                                                                    ConnectService(JService.getJSONObject(i).getString("Server"));
                                                                    break;
                                                                case sslVPN:
                                                                    // sslVPN lists only the TCP entries, so it connects to those alone
                                                                    if (JService.getJSONObject(i).getString("Type").equals("TCP"))
                                                                        ConnectService(SelectedService, JService.getJSONObject(i).getString("Server"), OVPNTypes.TCP);
                                                                    break;
                                                            }
                                                        }
                                                    } else {
                                                        // OpenVPN entries are shown as "Country [Type]"
                                                        String c = CountryName.substring(0, CountryName.indexOf(" ["));
                                                        // The type is the text between the first "[" and the
                                                        // final character; for "Germany [UDP]" c is
                                                        // "Germany" and t is "UDP". A label without " ["
                                                        // throws here, and the catch below closes the
                                                        // dialog.
                                                        String t = CountryName.substring(CountryName.indexOf("[") + 1, CountryName.length() - 1);
                                                        // Both country and type must match, because the same
                                                        // country can appear once as TCP and once as UDP.
                                                        if (c.equals(JService.getJSONObject(i).getString("Country")) && t.equals(JService.getJSONObject(i).getString("Type"))) {
                                                            Country = c;
                                                            if (t.equals("TCP")) {
                                                                ConnectService(Services.OpenVPN, JService.getJSONObject(i).getString("Server"), OVPNTypes.TCP);
                                                            } else {
                                                                ConnectService(Services.OpenVPN, JService.getJSONObject(i).getString("Server"), OVPNTypes.UDP);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // Any status other than "1" is treated as bad
                                            // credentials.
                                            new MaterialDialog.Builder(context).content("Your username or password is incorrect. Please check your credentials and try again.").positiveText("OK").show();
                                            if (ConnectingDialog != null)
                                                ConnectingDialog.dismiss();
                                        }
                                    }
                                } catch (Exception ex) {
                                    // JSON, date-parse or connect errors all end here, so the
                                    // connecting dialog never stays open after an exception.
                                    ex.printStackTrace();
                                    if (ConnectingDialog != null)
                                        ConnectingDialog.dismiss();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                new MaterialDialog.Builder(context).content("Unable access to the remote server.").positiveText("OK").show();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // The plain-text failure is forwarded to the JSON overload so both
                                // failure kinds show the same dialog.
                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                            }

                            @Override
                            public void onStart() {
                                // Uses the shared dialog field, which the server-list request also
                                // uses for its own progress dialog.
                                dialog = new MaterialDialog.Builder(context).content("Connecting To Server.\nPlease Wait").progress(true, 0).cancelable(false).build();
                                dialog.show();
                            }

                            @Override
                            public void onFinish() {
                                if (dialog != null)
                                    dialog.dismiss();
                            }
                        });
                    }
                }
            }
        });
        // The server list is fetched only once per process; later creations reuse the static copy.
        if (ConnectivityHelper.isConnected(context)) {
            if (SharedStaticVars.response == null) {
                AsyncHttpClient client = new AsyncHttpClient();
                client.get(this, "https://api.tunnel-service.example/servers.json", new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // Kept both in memory and in preferences, where it serves as the offline
                        // fallback for LoadResponseFromSharedPrefs.
                        SharedStaticVars.response = response;
                        SharedPreferenceHelper.setSharedPreferenceString(context, "servers", response.toString());
                        FillCountries(SharedStaticVars.response, SelectedService);
                        try {
                            // Compares the installed versionCode with Options.AppVersion; for
                            // example, installed 12 against remote 13 shows the update dialog, and
                            // 13 against 13 shows nothing.
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            int version = pInfo.versionCode;
                            if (response.has("Options")) {
                                int remoteVersion = response.getJSONObject("Options").getInt("AppVersion");
                                if (version < remoteVersion) {
                                    new MaterialDialog.Builder(context).positiveText("OK").content("New version is available now , you can download it now").cancelable(true).onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            try {
                                                String url = SharedStaticVars.response.getJSONObject("Options").getString("DownloadURL");
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.setData(Uri.parse(url));
                                                startActivity(i);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).show();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // On a network failure the cached list is used. If there is none, the OK
                        // button retries reading the cache, and FillCountries then does nothing if
                        // the cache is still null.
                        SharedStaticVars.response = LoadResponseFromSharedPrefs();
                        if (SharedStaticVars.response == null) {
                            new MaterialDialog.Builder(context).content("Unable connect to server.").cancelable(false).positiveText("OK").onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    SharedStaticVars.response = LoadResponseFromSharedPrefs();
                                    FillCountries(SharedStaticVars.response, SelectedService);
                                }
                            }).show();
                        } else {
                            FillCountries(SharedStaticVars.response, SelectedService);
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        dialog = new MaterialDialog.Builder(context).content("Connecting To Server.\nPlease Wait").progress(true, 0).cancelable(false).build();
                        dialog.show();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            } else {
                FillCountries(SharedStaticVars.response, SelectedService);
            }
        } else {
            // Offline start: the warning is shown, and the spinner is filled from the cache if one
            // exists.
            new MaterialDialog.Builder(this).content("Start app when there will be internet connection").positiveText("OK").cancelable(false).show();
            SharedStaticVars.response = LoadResponseFromSharedPrefs();
            FillCountries(SharedStaticVars.response, SelectedService);
        }
    }
    /**
     * Returns the cached server list, or null when the cache is missing or not valid JSON, since
     * the parse exception is swallowed.
     */
    private JSONObject LoadResponseFromSharedPrefs(){
        JSONObject object = null;
        try {
            object = new JSONObject(SharedPreferenceHelper.getSharedPreferenceString(context, "servers", ""));
        }catch (Exception ex){}
        return object;
    }

    /**
     * Lists the selectable countries for a service. sslVPN shows only the TCP entries of the
     * "OpenVPN" array, while OpenVPN shows every entry as "Country [Type]", which the connect loop
     * splits back apart. A null list, a missing array or None throws inside the try, leaving the
     * spinner unchanged.
     */
    private void FillCountries(JSONObject object, Services Service) {
        try {
            JSONArray s = null;
            switch (Service) {
                case OpenVPN:
                    s = object.getJSONArray("OpenVPN");
                    break;
                case Cisco:
                    s = object.getJSONArray("Cisco");
                    break;
                case sslProxy:
                    s = object.getJSONArray("Stunnel");
                    break;
                case sslVPN:
                    s = object.getJSONArray("OpenVPN");
                    break;
                case TunnelPlus:
                    s = object.getJSONArray("TunnelPlus");
                    break;
            }

            // A new adapter replaces the previous list each time, so switching services never
            // mixes countries from two arrays.
            ArrayAdapter<String> Countries = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item);
            for (int i = 0; i < s.length(); i++) {
                if (Service.equals(Services.sslVPN)) {
                    if (s.getJSONObject(i).getString("Type").equals("TCP")) {
                        Countries.add(s.getJSONObject(i).getString("Country"));
                    }
                } else {
                    if (Service.equals(Services.TunnelPlus) || Service.equals(Services.sslProxy) || Service.equals(Services.Cisco)) {
                        Countries.add(s.getJSONObject(i).getString("Country"));
                    } else {
                        if (Service.equals(Services.OpenVPN)) {
                            Countries.add(s.getJSONObject(i).getString("Country") + " [" + s.getJSONObject(i).getString("Type") + "]");
                        }
                    }
                }
            }
            spnCountries.setAdapter(Countries);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cisco path: connection is handed to Cisco.Connect, and the choice is saved so the next start
     * restores it.
     */
    private void ConnectService(String Server) {
        Cisco.Connect(context, Server);
        SelectedService = Services.Cisco;
        SaveSettings(Services.Cisco);
    }

    /**
     * sslProxy and TunnelPlus path: it records the service and "host:port" (for example "host" and
     * 443 become "host:443"), then asks for VPN permission. When VpnService.prepare returns null,
     * permission is already granted and onActivityResult is called directly with RESULT_OK.
     */
    private void ConnectService(@NonNull Services service ,String Server, int Port) {
        Utils.CopyAssets(context);
        Utils.DeleteFile(context, "zebedee.log");
        // Must be set before onActivityResult runs, which can happen synchronously a few lines
        // below.
        SelectedService = service;
        RemoteServer = String.format(Locale.ENGLISH, "%s:%d", Server, Port);
        Intent intent = VpnService.prepare(getBaseContext());
        if (intent != null) {
            startActivityForResult(intent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
        // Runs right away, before the user answers any permission prompt, so the choice is saved
        // even if permission is declined.
        SaveSettings(service);
    }
    /**
     * Builds an OpenVPN profile from the base64 TCP or UDP template in "Options". It replaces both
     * "$server" and "$Server" with the host and appends the stored credentials as an inline
     * auth-user-pass block. If decoding fails, the template stays empty and only the credential
     * block is parsed. A parse error returns null.
     */
    private VpnProfile VPNProfile(String Server,OVPNTypes type){
        VpnProfile profile = null;
        try {
            String tcp = "";
            String udp = "";
            try {
                tcp = SharedStaticVars.response.getJSONObject("Options").getString("OpenVPN-TCP");
                udp = SharedStaticVars.response.getJSONObject("Options").getString("OpenVPN-UDP");
                byte[] datatcp = Base64.decode(tcp, Base64.DEFAULT);
                tcp = new String(datatcp, "UTF-8");
                byte[] dataudp = Base64.decode(udp, Base64.DEFAULT);
                udp = new String(dataudp, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            String config = (type == OVPNTypes.TCP) ?tcp : udp;
            try {
                config = config.replace("$server", Server);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                config = config.replace("$Server", Server);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            String username = SharedPreferenceHelper.getSharedPreferenceString(context,"krn_username","");
            String password = SharedPreferenceHelper.getSharedPreferenceString(context,"krn_password","");
            // For user "u" and password "p" this appends "<auth-user-pass>", "u", "p" and
            // "</auth-user-pass>" on separate lines, so no separate credential prompt is needed.
            config += "\n<auth-user-pass>\n"+username+"\n"+password+"\n</auth-user-pass>\n";
            InputStream stream = new ByteArrayInputStream(config.getBytes());
            InputStreamReader isr = new InputStreamReader(stream);
            Reader reader = new BufferedReader(isr);
            ConfigParser cp = new ConfigParser();
            cp.parseConfig(reader);
            profile = cp.convertProfile();
        }catch (IOException ex){
            ex.printStackTrace();
        } catch (ConfigParser.ConfigParseError configParseError) {
            configParseError.printStackTrace();
        }
        return profile;
    }
    /**
     * Used for both OpenVPN and sslVPN. The listener is removed before being handed to
     * OpenVPN.Connect together with the profile, and the service passed in is what gets saved.
     */
    private void ConnectService(@NonNull Services service, @NonNull String Server, @NonNull OVPNTypes type) {
        VpnStatus.removeStateListener(OpenVpnListener);
        OpenVPN.Connect(this,"SampleTunnel",VPNProfile(Server,type),OpenVpnListener);
        SaveSettings(service);
    }
    /**
     * Only the result code is examined; the request code is ignored. For sslProxy and TunnelPlus
     * the intent carries a mode, the remote server and a DNS server, while any other service gets
     * only the credentials.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode){
            case RESULT_OK:
                Intent intent = new Intent(getBaseContext(), TunnelCore.class);
                switch (SelectedService) {
                    case sslProxy:
                        intent.putExtra("mode", TunnelCore.Modes.stunnel);
                        intent.putExtra("stunnelServer", RemoteServer);
                        try {
                            // The DNS server comes from the first TunnelPlus entry, with a fixed
                            // host name used when that entry or array is missing.
                            intent.putExtra("dnsServer",SharedStaticVars.response.getJSONArray("TunnelPlus").getJSONObject(0).getString("Server"));
                        }catch (Exception ex){
                            intent.putExtra("dnsServer","tp.tunnel-service.example");
                        }
                        break;
                    case TunnelPlus:
                        intent.putExtra("zserver", RemoteServer);
                        intent.putExtra("mode", TunnelCore.Modes.zebedee);
                        intent.putExtra("dnsServer","8.8.8.8:53");
                        break;
                }
                intent.putExtra("username", SharedPreferenceHelper.getSharedPreferenceString(context, "krn_username",""));
                intent.putExtra("password", SharedPreferenceHelper.getSharedPreferenceString(context, "krn_password",""));
                startService(intent);
                // The connected screen opens as soon as the service is started, without waiting
                // for any state report from TunnelCore.
                ShowConnectedIntent(SelectedService);
                break;
            case RESULT_CANCELED:
                // the VPN permission was declined, so nothing connects
                if (ConnectingDialog != null)
                    ConnectingDialog.dismiss();
                break;
        }
    }
    /**
     * Opens ConnectedActivity with the stored connection time (defaulting to now), the service as
     * its spinner position number (the same table as SaveSettings) and the stored country
     * (defaulting to the static Country).
     */
    private void ShowConnectedIntent(Services service){
        Intent i = new Intent(this, ConnectedActivity.class);
        String currentDateandTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
        i.putExtra("connectedOn", SharedPreferenceHelper.getSharedPreferenceString(context,"connected",currentDateandTime));
        switch (service){
            case Cisco:
                i.putExtra("SelectedService", 0);
                break;
            case TunnelPlus:
                i.putExtra("SelectedService", 4);
                break;
            case sslProxy:
                i.putExtra("SelectedService", 3);
                break;
            case sslVPN:
                i.putExtra("SelectedService", 2);
                break;
            case OpenVPN:
                i.putExtra("SelectedService", 1);
                break;
        }

        i.putExtra("country", SharedPreferenceHelper.getSharedPreferenceString(context,"country",Country));
        startActivity(i);
        if (ConnectingDialog != null)
            ConnectingDialog.dismiss();
        // Finishing removes this screen, so going back from ConnectedActivity does not return to
        // it.
        finish();
    }
    /**
     * Stores the country, a timestamp and the service's spinner position so the next onCreate and
     * ShowConnectedIntent can restore them. This timestamp uses the default locale, while
     * ShowConnectedIntent's fallback uses English.
     */
    private void SaveSettings(Services service){
        String currentDateandTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        SharedPreferenceHelper.setSharedPreferenceString(context,"country",Country);
        SharedPreferenceHelper.setSharedPreferenceString(context,"connected",currentDateandTime);
        // stored value matches the spinner position of the service
        int s = 0;
        switch (service){
            case Cisco:
                s = 0;
                break;
            case TunnelPlus:
                s = 4;
                break;
            case sslProxy:
                s = 3;
                break;
            case sslVPN:
                s = 2;
                break;
            case OpenVPN:
                s = 1;
                break;
        }

        SharedPreferenceHelper.setSharedPreferenceInt(context,"SelectedService",s);
    }
    /**
     * Any OpenVPN state update makes the connecting dialog dismissible by the user, and
     * LEVEL_CONNECTED opens the connected screen with the current service.
     */
    VpnStatus.StateListener OpenVpnListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, final VpnStatus.ConnectionStatus level) {
            if (ConnectingDialog != null){
                ConnectingDialog.setCancelable(true);
                ConnectingDialog.setCanceledOnTouchOutside(true);
            }
            if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED){
                ShowConnectedIntent(SelectedService);
            }
        }
    };
}
