// Stand-in for ics-openvpn's de.blinkt.openvpn.core.OpenVPNThread. The real one runs the OpenVPN
// process on the phone's tun device, which these machines lack: this plain engine only walks
// through the states a start reports and sends the traffic broadcast while connected.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.blinkt.openvpn.VpnProfile;

import java.util.Locale;

public class OpenVPNThread {
    private static final long TRAFFIC_INTERVAL_MS = 2000;
    /** The running engine; null when none runs. */
    private static OpenVPNThread running;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long connectedAt;

    private OpenVPNThread(Context context) {
        this.context = context;
    }

    /** Starts the engine in place of any running one: config, then CONNECTED and traffic. */
    static void start(VpnProfile profile, Context context) {
        if (running != null) {
            running.handler.removeCallbacksAndMessages(null);
        }
        OpenVPNThread engine = new OpenVPNThread(context);
        running = engine;
        Log.i("OpenVPN", "starting " + profile.mName + " to " + profile.mConnections[0].mServerName
                + ":" + profile.mConnections[0].mServerPort);
        engine.handler.post(() -> OpenVPNService.updateState(context, "VPN_GENERATE_CONFIG"));
        engine.handler.postDelayed(() -> {
            engine.connectedAt = SystemClock.elapsedRealtime();
            ProfileManager.setConnectedVpnProfile();
            OpenVPNService.updateState(context, "CONNECTED");
            engine.handler.postDelayed(engine::sendTraffic, TRAFFIC_INTERVAL_MS);
        }, 1000);
    }

    /** Nothing crosses a tunnel here, so the counters stay at 0; the duration runs. */
    private void sendTraffic() {
        long secs = (SystemClock.elapsedRealtime() - connectedAt) / 1000;
        Intent traffic = new Intent("connectionState")
                .putExtra("duration", String.format(Locale.US, "%02d:%02d:%02d",
                        secs / 3600, secs / 60 % 60, secs % 60))
                .putExtra("bytesIn", 0L)
                .putExtra("bytesOut", 0L)
                .putExtra("speedIn", 0L)
                .putExtra("speedOut", 0L);
        LocalBroadcastManager.getInstance(context).sendBroadcast(traffic);
        handler.postDelayed(this::sendTraffic, TRAFFIC_INTERVAL_MS);
    }

    /** Ends the running engine; with none running it throws NullPointerException. */
    public static void stop() {
        OpenVPNThread engine = running;
        engine.handler.removeCallbacksAndMessages(null);
        running = null;
        OpenVPNService.updateState(engine.context, "NOPROCESS");
    }
}
