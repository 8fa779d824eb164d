/*
 * Mutable process-wide static fields shared between screens; ConnectedOn caches the parsed
 * connection start time.
 */
package net.melvono.tunnelingbase;

import java.util.Date;

import org.json.JSONObject;

public class SharedStaticVars {
	public static JSONObject response = null;
	public static boolean isAppRunning = false;
	public static startActivity.Services LastServiceConnected = startActivity.Services.None;
	public static Date ConnectedOn;
}
