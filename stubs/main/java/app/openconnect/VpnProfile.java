package app.openconnect;

import java.util.UUID;

/**
 * Stand-in for the OpenConnect engine's profile (the engine is not rebuilt here): the server it
 * was made for and its UUID.
 */
public class VpnProfile {
    public final String mServerName;
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String serverName) {
        mServerName = serverName;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
