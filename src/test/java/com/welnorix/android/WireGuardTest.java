package com.welnorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

/** The WireGuard jobs, against a UDP peer on 127.0.0.1 that answers every datagram. */
@RunWith(RobolectricTestRunner.class)
public class WireGuardTest {
    private static final String PEER_KEY = "HIgo9xNzJMWLKASShiTqIybxZ0U3wGLiUeJ1PKf8ykw=";

    private final DartConsole dart = new DartConsole();
    private DatagramSocket peer;
    private DatagramSocket silent;

    @Before
    public void open() throws Exception {
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            byte[] buffer = new byte[2048];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    peer.receive(packet);
                    peer.send(new DatagramPacket(new byte[92], 92, packet.getSocketAddress()));
                }
            } catch (Exception closed) {
                // test over
            }
        }).start();
        dart.open();
    }

    @After
    public void close() throws Exception {
        dart.line("stop");
        dart.pump(300);
        dart.controller.pause().stop().destroy();
        peer.close();
        silent.close();
    }

    /** The JSON arguments of a wg_start call. */
    private static String wgStart(String ports, String extra) {
        return "{\"name\": \"Finland\", \"address\": \"10.8.0.2/32\", \"dns\": [\"1.1.1.1\"], "
                + "\"peer_public_key\": \"" + PEER_KEY + "\", \"endpoint_ip\": \"127.0.0.1\", "
                + "\"ports\": [" + ports + "]" + extra + "}";
    }

    @Test
    public void startFallsBackToTheAnsweredPortAndReportsTraffic() throws Exception {
        dart.line("install com.example.racer Racer game");
        dart.line("wg_start " + wgStart(silent.getLocalPort() + ", " + peer.getLocalPort(),
                ", \"split_mode\": \"allowed\", \"apps\": [\"com.example.racer\", \"com.not.installed\"]"));
        assertEquals(peer.getLocalPort(), dart.reply);
        assertTrue(dart.log.indexOf("vpnStage: connecting") < dart.log.indexOf("vpnStage: connected"));
        assertTrue(dart.logged("notification 1: WelnoRix"));
        assertTrue(ShadowLog.getLogsForTag("WireGuard/GoBackend").stream()
                .anyMatch(log -> log.msg.endsWith("included [com.example.racer], excluded []")));

        dart.line("wait 2.5");
        assertTrue(dart.logged("vpnStatus: {\"duration\":\"00:00:02\",\"bytes_in\":92,\"bytes_out\":148,"));
        dart.line("stop");
        dart.pump(300);
        assertTrue(dart.logged("notification 1 cancelled"));
        dart.line("stage");
        assertEquals("disconnected", dart.reply);
    }

    @Test
    public void noAnsweredPortIsNoHandshake() throws Exception {
        dart.line("wg_start " + wgStart(String.valueOf(silent.getLocalPort()), ""));
        assertTrue(dart.logged("error: wg_no_handshake,"));
        assertTrue(dart.log.contains("vpnStage: disconnected"));
    }

    @Test
    public void startErrors() throws Exception {
        dart.line("wg_start {\"address\": \"10.8.0.2/32\", \"endpoint_ip\": \"127.0.0.1\", \"ports\": [51820]}");
        assertTrue(dart.logged("error: wg_failed,"));
        dart.line("deny");
        dart.line("wg_start " + wgStart(String.valueOf(peer.getLocalPort()), ""));
        assertTrue(dart.logged("error: denied,"));

        // Consent given in the dialog, but the system still refuses the backend.
        dart.log.clear();
        dart.send("wg_start", wgStart(String.valueOf(peer.getLocalPort()), ""));
        ShadowActivity phone = shadowOf(dart.activity);
        phone.receiveResult(phone.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        dart.pump(1000);
        assertTrue(dart.logged("error: denied,"));
    }

    @Test
    public void aTunnelTheSystemClosesIsReportedAsDropped() throws Exception {
        dart.line("wg_start " + wgStart(String.valueOf(peer.getLocalPort()), ""));
        assertEquals(peer.getLocalPort(), dart.reply);
        // The user withdraws the VPN consent in the system settings.
        ShadowVpnService.setPrepareResult(new Intent());
        dart.pump(1000);
        assertTrue(dart.logged("vpnError: revoked|"));
        assertTrue(dart.log.lastIndexOf("vpnStage: disconnected") > dart.log.indexOf("vpnStage: connected"));
    }

    @Test
    public void anIdleTunnelWithoutKeepaliveStaysUpPastTheStaleHandshake() throws Exception {
        dart.line("wg_start " + wgStart(String.valueOf(peer.getLocalPort()), ""));
        assertEquals(peer.getLocalPort(), dart.reply);
        // No keepalive and no traffic: the one handshake grows older than three minutes.
        dart.line("wait 185");
        assertFalse(dart.logged("vpnError: "));
        dart.line("stage");
        assertEquals("connected", dart.reply);
    }

    @Test
    public void deviceKeyIsKeptRotatedAndForgotten() throws Exception {
        dart.line("wg_public_key");
        Object key = dart.reply;
        dart.line("wg_public_key {\"rotate\": false}");
        assertEquals(key, dart.reply);
        dart.line("wg_public_key {\"rotate\": true}");
        Object rotated = dart.reply;
        assertNotEquals(key, rotated);
        dart.line("wg_public_key");
        assertEquals(rotated, dart.reply);
        dart.line("wg_forget");
        dart.line("wg_public_key");
        assertNotEquals(rotated, dart.reply);
    }
}
