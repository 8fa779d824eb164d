/*
 * Tests the start screen against ApiServer. They cover loading the server list and refilling the
 * countries for each service, and the cached list used when loading fails or the network is down.
 * They also cover the update offer, the website button, and the order in which Connect checks the
 * account. Each test starts from the state AppHost resets, and then sets preferences or ApiServer
 * answers before launching the screen.
 */
package net.melvono.tunnelingbase;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Spinner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

public class StartScreenTest extends AppHost {
    /**
     * A cached list in the form stored under "servers": one Cisco server in Iceland.
     */
    private static final String CACHED = "{\"Cisco\":[{\"Country\":\"Iceland\",\"Server\":\"localhost\"}]}";

    /**
     * Consumes the next recorded activity start, so each call checks the next VIEW intent in
     * order.
     */
    private void assertOpened(String url) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void startLoadsTheListAndRefillsTheCountriesOfEachService() throws Exception {
        // Saved credentials with "remember" set should fill and check the login fields when the
        // screen opens.
        SharedPreferenceHelper.setSharedPreferenceString(app, "app_username", "user");
        SharedPreferenceHelper.setSharedPreferenceString(app, "app_password", "secret");
        SharedPreferenceHelper.setSharedPreferenceBoolean(app, "app_remember", true);
        startActivity screen = startScreen();
        Spinner countries = screen.findViewById(R.id.spnCountries);
        // Service 0 stays selected at launch; services 1 to 4 are checked in the loop below.
        assertEquals(asList("Germany", "Netherlands"), items(countries));
        String[][] expected = {
                {"Germany [TCP]", "Germany [UDP]", "France [UDP]", "Spain [TCP]"},
                {"Germany", "Spain"},
                {"Finland", "Austria"},
                {"Sweden", "Norway"}};
        for (int service = 1; service <= 4; service++) {
            screen.spnServices.setSelection(service);
            idleFor(100);
            assertEquals(asList(expected[service - 1]), items(countries));
        }
        // The loaded list is cached as the response's JSON text.
        assertEquals(SharedStaticVars.response.toString(), SharedPreferenceHelper.getSharedPreferenceString(app, "servers", ""));
        assertEquals("user", screen.Username.getText().toString());
        assertEquals("secret", screen.Password.getText().toString());
        assertTrue(screen.RememberMe.isChecked());
    }

    @Test
    public void anUnavailableListFallsBackToTheCache() {
        ApiServer.fail();
        SharedPreferenceHelper.setSharedPreferenceString(app, "servers", CACHED);
        startActivity screen = startScreen();
        assertEquals(asList("Iceland"), items(screen.spnCountries));

        // Clears the response, because otherwise startScreen() would stop waiting immediately.
        // With no cache either, the only outcome left is the failure dialog.
        SharedStaticVars.response = null;
        SharedPreferenceHelper.delSharedPreferenceKey(app, "servers");
        startScreen();
        assertNotNull(findDialog("Unable connect to server."));
        assertNull(SharedStaticVars.response);
    }

    @Test
    public void withoutNetworkTheCachedListIsShown() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, ConnectivityHelper reports the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        SharedPreferenceHelper.setSharedPreferenceString(app, "servers", CACHED);
        startActivity screen = launch(startActivity.class, null);
        assertNotNull(findDialog("Start app when there will be internet connection"));
        assertEquals(asList("Iceland"), items(screen.spnCountries));
    }

    @Test
    public void aNewerVersionIsOfferedAndTheWebsiteOpens() throws Exception {
        JSONObject list = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/servers.json")), "UTF-8"));
        // Raises AppVersion to 2 so the list offers a newer version and the update dialog appears.
        list.getJSONObject("Options").put("AppVersion", 2);
        ApiServer.serveList(list.toString());
        startActivity screen = startScreen();
        click(findDialog("New version is available now , you can download it now"), "OK");
        assertOpened(list.getJSONObject("Options").getString("DownloadURL"));
        screen.btnWebsite.performClick();
        assertOpened(list.getJSONObject("Options").getString("WebsiteURL"));
    }

    /** Taps Connect and waits for the account check's outcome. */
    private static void connect(startActivity screen, BooleanSupplier outcome) {
        // Starts the check with a tap and then waits on the main looper for the given outcome.
        screen.btnConnect.performClick();
        idleUntil(outcome);
    }

    @Test
    public void connectChecksTheAccountFirst() throws Exception {
        startActivity screen = startScreen();
        // Empty fields give a toast straight away, so no wait is needed.
        screen.btnConnect.performClick();
        assertEquals("Please enter username and password.", ShadowToast.getTextOfLatestToast());

        screen.Username.setText("user");
        screen.Password.setText("secret");
        // ApiServer's answer here leads to the incorrect-credentials dialog.
        connect(screen, () -> findDialog("Your username or password is incorrect. Please check your credentials and try again.") != null);

        // With an expired-account answer and "remember" checked, the check should save the
        // credentials under app_ and krn_ and show the EXTEND dialog.
        ApiServer.answerExpired("2020-01-31");
        screen.RememberMe.setChecked(true);
        connect(screen, () -> findDialog("EXTEND") != null);
        assertEquals("user", SharedPreferenceHelper.getSharedPreferenceString(app, "app_username", ""));
        assertEquals("secret", SharedPreferenceHelper.getSharedPreferenceString(app, "app_password", ""));
        assertTrue(SharedPreferenceHelper.getSharedPreferenceBoolean(app, "app_remember", false));
        assertEquals("user", SharedPreferenceHelper.getSharedPreferenceString(app, "krn_username", ""));
        click(findDialog("EXTEND"), "EXTEND");
        // The EXTEND button opens ExtendURL from the loaded list.
        assertOpened(SharedStaticVars.response.getJSONObject("Options").getString("ExtendURL"));

        screen.RememberMe.setChecked(false);
        // After "remember" is unchecked, the next check stores it as false and saves empty strings
        // over the credentials.
        connect(screen, () -> !SharedPreferenceHelper.getSharedPreferenceBoolean(app, "app_remember", true));
        assertEquals("", SharedPreferenceHelper.getSharedPreferenceString(app, "app_username", "x"));
        assertEquals("", SharedPreferenceHelper.getSharedPreferenceString(app, "app_password", "x"));

        // A failing ApiServer gives the remote-server error dialog.
        ApiServer.fail();
        connect(screen, () -> findDialog("Unable access to the remote server.") != null);
    }
}
