/*
 * Runs the app's start screen through each tunnel engine under Robolectric and follows the chain
 * of intents from the screen to the engine's launch activity, its service, the session screen and
 * back to the start screen. Each test chooses a service index and a country, then calls the
 * private ConnectService overload for that engine by reflection. Each later step pulls the next
 * started activity from the shadow application, so these reads must come in the same order as the
 * app's starts. The OpenVPN test reads the engine state from VpnStatus and the OpenConnect test
 * reads it from getConnectionState.
 */
package net.melvono.tunnelingbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Intent;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.List;

import net.melvono.tunnelingbase.startActivity.OVPNTypes;
import net.melvono.tunnelingbase.startActivity.Services;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;

public class VpnEngineTest extends AppHost {

    /** Calls the OpenVPN connect step and returns the one profile that it left. */
    private VpnProfile connectOpenVpn(startActivity screen, Services service, String server, OVPNTypes type) {
        // The from() wrappers fix each argument's declared class, so reflection finds the
        // three-argument overload and not the one-argument overload used for Cisco.
        ReflectionHelpers.callInstanceMethod(screen, "ConnectService",
                from(Services.class, service), from(String.class, server), from(OVPNTypes.class, type));
        // The profiles are copied into a list before they are checked. The test that adds a
        // profile beforehand still expects exactly one, which shows that the connect step leaves
        // only the profile it made.
        List<VpnProfile> profiles = new ArrayList<>(de.blinkt.openvpn.core.ProfileManager.getInstance(app).getProfiles());
        assertEquals(1, profiles.size());
        assertEquals("SampleTunnel", profiles.get(0).mName);
        assertEquals(server, profiles.get(0).mServerName);
        assertEquals("user", profiles.get(0).mUsername);
        assertEquals("secret", profiles.get(0).mPassword);
        return profiles.get(0);
    }

    /**
     * Each call takes the next started activity from the queue, so two calls in a row check two
     * separate starts of the start screen.
     */
    private void assertStartScreenShown() {
        assertEquals(startActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openVpnConnectsShowsTheSessionAndDisconnects() throws Exception {
        // This extra profile is added so that the single-profile check in connectOpenVpn proves
        // that older profiles are gone.
        de.blinkt.openvpn.core.ProfileManager.getInstance(app).addProfile(new VpnProfile());
        startActivity screen = chooseOnStartScreen(1, "France [UDP]");
        VpnProfile profile = connectOpenVpn(screen, Services.OpenVPN, "127.0.0.3", OVPNTypes.UDP);
        assertTrue(profile.mUseUdp);
        assertEquals("1194", profile.mServerPort);

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        // LaunchVPN looks the profile up by this extra and finishes without starting the service
        // if nothing matches.
        assertEquals(profile.getUUIDString(), launch.getStringExtra(LaunchVPN.EXTRA_KEY));
        launch(LaunchVPN.class, launch);
        // Robolectric does not run a started service on its own, so the intent LaunchVPN started
        // is handed to the controller's startCommand.
        openVpn.withIntent(startedService(OpenVPNService.class)).startCommand(0, 1);
        idleFor(50);
        assertEquals(VpnStatus.ConnectionStatus.LEVEL_CONNECTED, VpnStatus.mLastLevel);

        Intent session = shadowOf(app).getNextStartedActivity();
        ConnectedActivity connected = launch(ConnectedActivity.class, session);
        assertEquals("Protocol : OpenVPN", connected.protocol.getText().toString());
        assertEquals("Server : France", connected.country.getText().toString());
        String duration = connected.duration.getText().toString();
        // The test sleeps for more than a second of real time so that the duration text can move
        // before the timer's callbacks run.
        Thread.sleep(1100);
        idleFor(200);
        assertNotEquals(duration, connected.duration.getText().toString());

        connected.findViewById(R.id.activity_tunnel_stop_Service_btn).performClick();
        idleFor(50);
        assertEquals(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.mLastLevel);
        // isStoppedBySelf shows that the service called stopSelf, not that something else stopped
        // it.
        assertTrue(shadowOf(openVpn.get()).isStoppedBySelf());
        assertStartScreenShown();

        // Launching the old session intent again after the disconnect must finish at once and open
        // the start screen again.
        assertTrue(launch(ConnectedActivity.class, session).isFinishing());
        assertStartScreenShown();
    }

    @Test
    public void sslVpnUsesTheTcpConfig() {
        startActivity screen = chooseOnStartScreen(2, "Spain");
        VpnProfile profile = connectOpenVpn(screen, Services.sslVPN, "127.0.0.4", OVPNTypes.TCP);
        assertFalse(profile.mUseUdp);
        assertEquals("443", profile.mServerPort);
        assertEquals(2, SharedPreferenceHelper.getSharedPreferenceInt(app, "SelectedService", -1));
        assertEquals("Spain", SharedPreferenceHelper.getSharedPreferenceString(app, "country", ""));
    }

    @Test
    public void ciscoConnectsShowsTheSessionAndDisconnects() {
        startActivity screen = chooseOnStartScreen(0, "Netherlands");
        // The one-argument overload is the OpenConnect path, and it leads to
        // GrantPermissionsActivity instead of LaunchVPN.
        ReflectionHelpers.callInstanceMethod(screen, "ConnectService", from(String.class, "localhost"));

        Intent grant = shadowOf(app).getNextStartedActivity();
        assertEquals(GrantPermissionsActivity.class.getName(), grant.getComponent().getClassName());
        // The key is the package name plus ".UUID", the same key GrantPermissionsActivity and the
        // engine service read.
        String uuid = grant.getStringExtra(app.getPackageName() + ".UUID");
        assertEquals("localhost", ProfileManager.get(uuid).mServerName);
        launch(GrantPermissionsActivity.class, grant);
        openConnect.withIntent(startedService(OpenVpnService.class)).startCommand(0, 1);
        // In the engine service, 5 is the connected state, reached only when the UUID names a
        // known profile.
        assertEquals(5, openConnect.get().getConnectionState());

        // The activity is built step by step without visible(), so the next click happens before
        // the screen is visible.
        ActivityController<ConnectedActivity> session = Robolectric.buildActivity(ConnectedActivity.class,
                shadowOf(app).getNextStartedActivity()).create().start().postCreate(null).resume();
        ConnectedActivity connected = session.get();
        connected.findViewById(R.id.activity_tunnel_stop_Service_btn).performClick();
        // A click made before visible() leaves the engine connected at 5.
        assertEquals(5, openConnect.get().getConnectionState());
        session.visible();
        idleFor(50);
        assertEquals("Protocol : Cisco", connected.protocol.getText().toString());
        assertEquals("Server : Netherlands", connected.country.getText().toString());
        assertEquals("Netherlands", SharedPreferenceHelper.getSharedPreferenceString(app, "country", ""));

        connected.findViewById(R.id.activity_tunnel_stop_Service_btn).performClick();
        // In the engine service, 6 is the disconnected state that stopVPN sets.
        assertEquals(6, openConnect.get().getConnectionState());
        assertStartScreenShown();
        // Disconnecting clears the stored country and connected values back to empty strings.
        assertEquals("", SharedPreferenceHelper.getSharedPreferenceString(app, "country", ""));
        assertEquals("", SharedPreferenceHelper.getSharedPreferenceString(app, "connected", ""));
        session.pause().stop().destroy();
        // After destroy, the timer holds no pending timerTask, so the duration updates end with
        // the activity.
        assertFalse(connected.timer.hasCallbacks(connected.timerTask));
    }
}
