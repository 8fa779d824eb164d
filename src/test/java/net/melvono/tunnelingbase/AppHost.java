/*
 * Base class for Robolectric tests that plays the host's side of the app. Before each test it
 * resets shared static state and starts ApiServer. It also creates both VPN engine services and
 * registers their binders, so the app's bindService calls for those intents receive them. Tests
 * launch screens through launch() or startScreen(), which record each activity so that it is torn
 * down afterwards in reverse order. The static helpers drive the main looper, read spinner items
 * and view texts, and find and click dialogs by the text they show.
 */
package net.melvono.tunnelingbase;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.openconnect.core.OpenVpnService;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.melvono.tunnelingbase.services.TunnelCore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import stubs.ApiServer;

/**
 * The host's part of a run, as Android would do it: the API stand-in, VPN consent, the engines'
 * services with their binders, and activities started from recorded intents.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ServiceController<OpenVPNService> openVpn;
    protected ServiceController<OpenVpnService> openConnect;
    /**
     * Each activity launched during the test, in launch order, for stopHost() to tear down.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        ApiServer.start();
        // Static fields keep their values from one test to the next, so each one the screens and
        // services depend on is reset here.
        SharedStaticVars.response = null;
        SharedStaticVars.ConnectedOn = null;
        TunnelCore.isServiceRunning = false;
        VpnStatus.mLastLevel = VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED;
        // A null prepare result means VPN consent is already granted; a test that needs the
        // consent screen sets an intent instead.
        ShadowVpnService.setPrepareResult(null);
        openVpn = Robolectric.buildService(OpenVPNService.class).create();
        openConnect = Robolectric.buildService(OpenVpnService.class).create();
        Intent openVpnBind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        // Registers the engine's own binder, so a bindService call with a matching intent connects
        // to this service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(openVpnBind,
                new ComponentName(app, OpenVPNService.class), openVpn.get().onBind(openVpnBind));
        Intent openConnectBind = new Intent(app, OpenVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(openConnectBind,
                new ComponentName(app, OpenVpnService.class), openConnect.get().onBind(openConnectBind));
    }

    @After
    public void stopHost() {
        // Tears down the newest activity first.
        Collections.reverse(activities);
        for (ActivityController<?> controller : activities) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ex) {
                // an activity that finished may refuse a step
            }
        }
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() drives the activity through creation up to resumed and visible. The 50 ms idle
        // lets work it posted to the main looper run.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        idleFor(50);
        return controller.get();
    }

    /** Launches the start screen and waits until its server list has loaded or failed. */
    protected startActivity startScreen() {
        startActivity screen = launch(startActivity.class, null);
        // The wait ends when a response has been recorded, meaning the list loaded, or when the
        // failure dialog is showing.
        idleUntil(() -> SharedStaticVars.response != null || findDialog("Unable connect to server.") != null);
        return screen;
    }

    /**
     * On a loaded start screen, chooses the service and country in the spinners and records the
     * account, the service and the country as the account check's success branch does (for
     * OpenVPN, the name without " [Type]").
     */
    protected startActivity chooseOnStartScreen(int service, String country) {
        SharedPreferenceHelper.setSharedPreferenceString(app, "krn_username", "user");
        SharedPreferenceHelper.setSharedPreferenceString(app, "krn_password", "secret");
        startActivity screen = startScreen();
        screen.spnServices.setSelection(service);
        // The idle lets the service spinner's selection refill the country list before a country
        // is chosen from it.
        idleFor(100);
        // Country names are matched against the spinner's item texts, for example "Germany [TCP]"
        // for service 1.
        screen.spnCountries.setSelection(items(screen.spnCountries).indexOf(country));
        ReflectionHelpers.setStaticField(startActivity.class, "SelectedService", startActivity.Services.values()[service]);
        ReflectionHelpers.setStaticField(startActivity.class, "Country",
                service == 1 ? country.substring(0, country.indexOf(" [")) : country);
        return screen;
    }

    /** The last recorded start of this service (bindings are recorded beside the starts). */
    protected Intent startedService(Class<?> type) {
        Intent intent;
        Intent found = null;
        // Drains the whole recorded queue and keeps the last matching start, so a later call sees
        // only starts made after this one.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(type.getName()))
                found = intent;
        assertNotNull(type.getName() + " was not started", found);
        return found;
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for 15 seconds at most. */
    protected static void idleUntil(BooleanSupplier done) {
        // Each pass advances the looper by 20 ms and also sleeps 20 ms of real time, so background
        // threads such as network calls can progress. The pass repeats until the condition holds
        // or 15 real seconds have gone by.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idleFor(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        // Checks once more so that a timeout fails the test with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    protected static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        // A spinner with no adapter yields an empty list.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++)
            items.add(spinner.getAdapter().getItem(i).toString());
        return items;
    }

    /** The texts shown in a view tree, buttons included. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        // Walks the tree depth first, so the texts come in view order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The last dialog shown with this text, or null. */
    protected static Dialog findDialog(String text) {
        Dialog found = null;
        // Keeps the last match among all dialogs recorded as shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (texts(dialog.getWindow().getDecorView()).contains(text))
                found = dialog;
        return found;
    }

    /** Clicks the button with this text in a dialog. */
    protected static void click(Dialog dialog, String button) {
        click(dialog.getWindow().getDecorView(), button);
    }

    private static boolean click(View view, String button) {
        // Returns what performClick reports, so the search moves on when a matching view has no
        // click listener.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(button))
            return view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (click(((ViewGroup) view).getChildAt(i), button))
                return true;
        return false;
    }
}
