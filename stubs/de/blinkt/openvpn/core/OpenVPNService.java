// Stand-in for ics-openvpn's de.blinkt.openvpn.core.OpenVPNService: keeps the engine's last
// state and reports each new one on the `connectionState` broadcast, as the service does.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class OpenVPNService {
    private static String status;

    /** The last state the engine reported; null before any. */
    public static String getStatus() {
        return status;
    }

    static void updateState(Context context, String state) {
        status = state;
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("connectionState").putExtra("state", state));
    }
}
