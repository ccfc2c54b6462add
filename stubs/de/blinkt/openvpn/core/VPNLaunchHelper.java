// Stand-in for ics-openvpn's de.blinkt.openvpn.core.VPNLaunchHelper.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    public static void startOpenVpn(VpnProfile profile, Context context) {
        // Unlike ics-openvpn, which starts OpenVPNService with an intent, this stub calls
        // OpenVPNThread directly.
        OpenVPNThread.start(profile, context.getApplicationContext());
    }
}
