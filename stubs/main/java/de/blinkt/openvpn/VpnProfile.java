package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

/**
 * Stand-in for the OpenVPN engine's profile (the engine is not rebuilt here): its name, its UUID
 * and the settings that ConfigParser reads from a config.
 */
public class VpnProfile implements Serializable {
    public String mName;
    public String mServerName;
    public String mServerPort;
    public boolean mUseUdp;
    public String mUsername;
    public String mPassword;
    private final UUID mUuid = UUID.randomUUID();

    public UUID getUUID() {
        return mUuid;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }
}
