/*
 * Holds permission name strings as constants inside a nested permission class.
 */
package net.melvono.tunnelingbase;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.vpnmakers.androidvpn.permission.C2D_MESSAGE";
        public static final String REMOTE_API =
                "de.blinkt.openvpn.REMOTE_API";
    }
}
