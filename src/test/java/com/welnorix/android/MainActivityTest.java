/*
 * Checks the vpnControl calls that need no tunnel. Each call goes through DartConsole's line,
 * which sends the call and runs the main looper until a reply, an error or not-implemented is
 * printed. Assertions read the last success value from reply, or the printed log, which also
 * records events, started activities and notifications. Every test gets a new MainActivity in
 * setup and destroys it afterwards.
 */
package com.welnorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calls that need nothing but the phone, through the vpnControl channel. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final DartConsole dart = new DartConsole();

    @Before
    public void open() throws Exception {
        dart.open();
    }

    @After
    public void close() {
        dart.controller.pause().stop().destroy();
    }

    @Test
    public void deviceInfo() throws Exception {
        dart.line("device_info");
        assertEquals(Map.of("manufacturer", Build.MANUFACTURER, "model", Build.MODEL,
                "release", Build.VERSION.RELEASE), dart.reply);
    }

    @Test
    public void killSwitchOpensTheVpnSettings() throws Exception {
        dart.line("kill_switch");
        // Opening the settings is seen only as the started activity that DartConsole prints; a
        // start that asks for a result would be handled as a consent request instead.
        assertTrue(dart.log.contains("phone: activity started: Intent { act=android.settings.VPN_SETTINGS }"));
    }

    @Test
    public void installedAppsLeaveThisAppOutAndFlagGames() throws Exception {
        dart.line("install com.example.racer Racer game");
        // No game category is given here, yet the assertion below expects every app except notes
        // to be reported as a game.
        dart.line("install com.studio.games.chess Chess");
        dart.line("install com.example.flagged Flagged");
        dart.line("install com.example.notes Notes");
        // The flag is set on the package manager's stored entry after install, because install can
        // set only the category; this covers the flag as a second way to be a game.
        shadowOf(dart.activity.getPackageManager()).getInternalMutablePackageInfo("com.example.flagged")
                .applicationInfo.flags |= ApplicationInfo.FLAG_IS_GAME;

        dart.line("installed_apps");

        List<?> apps = (List<?>) dart.reply;
        // Four apps are installed here, so the count also expects this app itself to be left out.
        assertEquals(4, apps.size());
        for (Object entry : apps) {
            Map<?, ?> app = (Map<?, ?>) entry;
            byte[] icon = (byte[]) app.get("icon");
            // Byte 1 of a PNG signature is 'P', the same check DartConsole's show uses for icons.
            assertEquals('P', icon[1]);
            assertEquals(!app.get("package").equals("com.example.notes"), app.get("game"));
            if (app.get("package").equals("com.example.racer")) {
                assertEquals("Racer", app.get("label"));
            }
        }
    }

    @Test
    public void stageQueriesReEmitTheCurrentState() throws Exception {
        // Resuming the activity re-emits the stage, and this short pump lets that event reach the
        // log.
        dart.pump(200);
        assertTrue("onResume re-emits the stage", dart.log.contains("vpnStage: disconnected"));
        dart.line("stage");
        assertEquals("disconnected", dart.reply);

        // Clearing the log makes the next check see only what refresh emitted.
        dart.log.clear();
        dart.line("refresh");
        assertTrue(dart.log.contains("vpnStage: disconnected"));

        // A connectionState broadcast without a state extra carries only counters; refresh_status
        // must send them back as JSON with snake_case keys and speeds of 0.
        LocalBroadcastManager.getInstance(dart.activity).sendBroadcast(new Intent("connectionState")
                .putExtra("duration", "00:00:07").putExtra("bytesIn", 5L).putExtra("bytesOut", 6L));
        dart.pump(0);
        dart.log.clear();
        dart.line("refresh_status");
        assertTrue(dart.log.contains(
                "vpnStatus: {\"duration\":\"00:00:07\",\"bytes_in\":5,\"bytes_out\":6,\"speed_in\":0,\"speed_out\":0}"));
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        dart.line("nosuch");
        assertTrue(dart.log.contains("not implemented"));
    }

    @Test
    public void noNetworkRefusesBothEngines() throws Exception {
        // With no active network the phone is offline, and both engines must refuse before they
        // ask for VPN consent.
        shadowOf(dart.activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        dart.line("start {\"config\": \"/nonexistent.ovpn\", \"country\": \"DE\"}");
        assertTrue(dart.logged("vpnError: nonetwork|"));
        dart.line("wg_start {\"address\": \"10.8.0.2/32\", \"peer_public_key\": \"k\", "
                + "\"endpoint_ip\": \"127.0.0.1\", \"ports\": [51820]}");
        // wg_start reports the failure as a channel error, while start reports it on the vpnError
        // event channel.
        assertTrue(dart.logged("error: nonetwork,"));
        assertFalse(dart.logged("phone: VPN consent"));
    }
}
