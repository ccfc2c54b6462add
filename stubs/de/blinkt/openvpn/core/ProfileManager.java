// Stand-in for ics-openvpn's de.blinkt.openvpn.core.ProfileManager: keeps the profile handed
// over for a start and the one that is connected.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static VpnProfile temporaryProfile;
    private static VpnProfile connectedProfile;

    public static void setTemporaryProfile(Context context, VpnProfile profile) {
        temporaryProfile = profile;
    }

    /** Called by the engine once the tunnel is up: the profile handed over is now connected. */
    static void setConnectedVpnProfile() {
        connectedProfile = temporaryProfile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }

    public static VpnProfile getLastConnectedVpn() {
        return connectedProfile;
    }
}
