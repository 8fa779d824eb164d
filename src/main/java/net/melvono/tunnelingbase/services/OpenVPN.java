/*
 * Replaces every stored openvpn profile with the given one and launches it. Old profiles are
 * removed, and the new one is named, added and saved along with the profile list. The launch
 * activity is then started with its UUID, and the caller's listener is registered for state
 * changes.
 */
package net.melvono.tunnelingbase.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.Collection;

public class OpenVPN {
    public static void Connect(Context parent,
                               String name,
                               VpnProfile Profile,
                               VpnStatus.StateListener listener) {

        try
        {
            Collection<VpnProfile> profiles = getPM(parent).getProfiles();
            // A snapshot array is walked so that removeProfile doesn't change the collection under
            // the loop. A failure here is logged, and the new profile is still added.
            Object[] items = profiles.toArray();
            for (Object p : items)
            {
                VpnProfile profile = (VpnProfile) p;
                Log.d("Test", profile.getUUIDString());
                getPM(parent).removeProfile(parent, profile);
            }
        }  catch (Exception ex) {
            ex.printStackTrace();
        }

        Profile.mName = name;
        getPM(parent).addProfile(Profile);
        getPM(parent).saveProfile(parent, Profile);
        getPM(parent).saveProfileList(parent);
        Intent intent = new Intent(parent, LaunchVPN.class);
        intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", Profile.getUUID().toString());
        intent.setAction("android.intent.action.MAIN");
        parent.startActivity(intent);

        VpnStatus.addStateListener(listener);

    }

    private static ProfileManager getPM(Context context) {
        return ProfileManager.getInstance(context);
    }
}
