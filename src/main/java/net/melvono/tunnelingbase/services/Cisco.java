/*
 * Creates a profile for the given server through the openconnect library's ProfileManager, then
 * starts that library's permission activity, passing the profile's UUID under a key built from the
 * caller's package name.
 */
package net.melvono.tunnelingbase.services;

import android.content.Context;
import android.content.Intent;

import app.openconnect.VpnProfile;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.ProfileManager;

public class Cisco {
    public static void Connect(Context parent, String Server) {
        VpnProfile profile = ProfileManager.create(Server);
        Intent intent = new Intent(parent, GrantPermissionsActivity.class);
        String pk = parent.getPackageName();
        intent.putExtra(pk + ".UUID", profile.getUUID().toString());
        intent.setAction("android.intent.action.MAIN");
        parent.startActivity(intent);
    }
}
