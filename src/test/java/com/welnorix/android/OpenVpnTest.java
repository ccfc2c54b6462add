/*
 * Runs the OpenVPN path of vpnControl under Robolectric, writing each config to a new temp file
 * for its start call. Every test begins with a new activity that has one game app installed, and
 * ends with a stop call so that a tunnel or proxy left running does not carry into the next test.
 * Stages, details, errors, status and notifications are checked by their order and presence in
 * DartConsole's log. The profile given to the engine is read back from ProfileManager to check
 * split tunnelling. Local connectionState broadcasts stand in for reports from the engine.
 */
package com.welnorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The OpenVPN jobs: start, stages and traffic, stop, split tunnelling, errors. */
@RunWith(RobolectricTestRunner.class)
public class OpenVpnTest {
    /**
     * A minimal config that is accepted: a client line, a remote with port and protocol, and an
     * inline CA block; startErrors removes or breaks parts of it.
     */
    private static final String CONFIG = "client\nremote vpn.example.com 1194 udp\n<ca>\nCERT\n</ca>\n";

    private final DartConsole dart = new DartConsole();

    @Before
    public void open() throws Exception {
        dart.open();
        dart.line("install com.example.racer Racer game");
    }

    @After
    public void close() throws Exception {
        dart.line("stop");
        dart.controller.pause().stop().destroy();
    }

    /** A start call on a config file with this content. */
    private static String start(String config, String extra) throws Exception {
        // A new file for each call, deleted when the JVM exits; its path goes into the JSON
        // unescaped, so it must contain no quotes or backslashes.
        File file = File.createTempFile("test", ".ovpn");
        file.deleteOnExit();
        Files.writeString(file.toPath(), config);
        return "start {\"config\": \"" + file + "\", \"country\": \"Germany\", \"username\": \"u\", "
                + "\"password\": \"p\"" + extra + "}";
    }

    private void broadcastState(String state) {
        LocalBroadcastManager.getInstance(dart.activity)
                .sendBroadcast(new Intent("connectionState").putExtra("state", state));
    }

    @Test
    public void startConnectsReportsTrafficAndStopTakesAllDown() throws Exception {
        dart.line(start(CONFIG, ""));
        // The proxy runs alongside the tunnel so the test can check that stop takes it down as
        // well.
        dart.line("proxy_start {\"port\": 0}");
        // 3.5 s lets the connection come up and at least two seconds of status pass, which the
        // 00:00:02 check needs.
        dart.line("wait 3.5");
        int connected = dart.log.indexOf("vpnStage: connected");
        // PREPARE must be reported before consent is given, and config generation must come before
        // the connected stage.
        assertTrue(dart.log.indexOf("vpnDetail: PREPARE") < dart.log.indexOf("phone: VPN consent given"));
        assertTrue(dart.log.indexOf("vpnDetail: VPN_GENERATE_CONFIG") < connected);
        // Notification 1 is the one shown while connected, and its text ends with the country
        // passed to start.
        assertTrue(dart.logged("notification 1: WelnoRix | \u0627\u0644\u06cc\u062a \u067e\u06cc\u0646\u06af \u0645\u062a\u0635\u0644 \u0627\u0633\u062a (Germany)"));
        assertTrue(dart.logged("vpnStatus: {\"duration\":\"00:00:02\",\"bytes_in\":0"));

        dart.line("stop");
        assertTrue(dart.log.lastIndexOf("vpnStage: disconnected") > connected);
        assertTrue(dart.logged("notification 1 cancelled"));
        dart.line("proxy_status");
        // stop must stop the console proxy too, so status reports it as not running.
        assertEquals(false, ((java.util.Map<?, ?>) dart.reply).get("running"));
        dart.line("stage");
        assertEquals("disconnected", dart.reply);
    }

    @Test
    public void splitModesReachTheProfile() throws Exception {
        // Parallel arrays, one case per index: the mode, the apps sent, the expected disallowed
        // flag, and whether racer is in the profile's app set. Traced: an uninstalled package is
        // dropped, allowed with no apps becomes disallowed with an empty set, and none clears the
        // list.
        String[] modes = {"allowed", "allowed", "disallowed", "none"};
        String[] apps = {"\"com.example.racer\", \"com.not.installed\"", "", "\"com.example.racer\"", "\"com.example.racer\""};
        boolean[] disallowed = {false, true, true, true};
        boolean[] racer = {true, false, true, false};
        for (int i = 0; i < modes.length; i++) {
            dart.line(start(CONFIG, ", \"split_mode\": \"" + modes[i] + "\", \"apps\": [" + apps[i] + "]"));
            // Pumps for just over a second before reading the last connected profile.
            dart.pump(1100);
            VpnProfile profile = ProfileManager.getLastConnectedVpn();
            // The mode is the assertion message, so a failure names its case.
            assertEquals(modes[i], disallowed[i], profile.mAllowedAppsVpnAreDisallowed);
            assertEquals(modes[i], racer[i] ? Set.of("com.example.racer") : Set.of(), profile.mAllowedAppsVpn);
        }
    }

    @Test
    public void startErrors() throws Exception {
        // With no config the call itself fails with CONFIG_ERROR on the channel.
        dart.line("start {\"country\": \"Germany\"}");
        assertTrue(dart.logged("error: CONFIG_ERROR,"));
        // Port 70000 is above 65535, so the config is rejected and reported on vpnError.
        dart.line(start("client\nremote vpn.example.com 70000\n", ""));
        assertTrue(dart.logged("vpnError: config_invalid|"));
        dart.log.clear();
        // deny makes DartConsole refuse the next consent request.
        dart.line("deny");
        dart.line(start(CONFIG, ""));
        assertTrue(dart.logged("vpnError: denied|"));
        dart.log.clear();
        // A remote with no CA block must fail before the engine generates its config.
        dart.line(start("client\nremote vpn.example.com\n", ""));
        assertTrue("no CA", dart.logged("vpnError: config_invalid|"));
        assertFalse(dart.logged("vpnDetail: VPN_GENERATE_CONFIG"));
    }

    @Test
    public void replayedStatesAreIgnoredAndAStoppedTunnelStaysDown() throws Exception {
        dart.line(start(CONFIG, ""));
        // Delivered before the engine's VPN_GENERATE_CONFIG: a replay from an earlier session.
        broadcastState("CONNECTED");
        dart.pump(0);
        // CONNECTED came before this session's config generation, so it must not produce a
        // connected stage.
        assertFalse(dart.log.contains("vpnStage: connected"));
        assertTrue(dart.log.contains("vpnDetail: VPN_GENERATE_CONFIG"));
        dart.pump(1100);
        assertTrue(dart.log.contains("vpnStage: connected"));

        dart.line("stop");
        dart.log.clear();
        // The engine comes up again without a start: the pending stop takes it down.
        ConfigParser parser = new ConfigParser();
        // Builds a profile from the same config and launches the engine directly, without going
        // through vpnControl.
        parser.parseConfig(new StringReader(CONFIG));
        VPNLaunchHelper.startOpenVpn(parser.convertProfile(), dart.activity);
        dart.pump(1100);
        assertFalse(dart.log.contains("vpnStage: connected"));
        // NOPROCESS means the engine is not running once the pending stop has taken effect.
        assertEquals("NOPROCESS", OpenVPNService.getStatus());
    }

    @Test
    public void authFailedIsReportedWithAnErrorNotification() throws Exception {
        // No start comes first: an AUTH_FAILED state alone must set the stage to disconnected and
        // raise an error.
        broadcastState("AUTH_FAILED");
        dart.pump(0);
        assertTrue(dart.log.contains("vpnStage: disconnected"));
        assertTrue(dart.logged("vpnError: auth_failed|"));
        // Notification 2 is the error notification, separate from notification 1, which is used
        // while connected.
        assertTrue(dart.logged("notification 2: "));
    }
}
