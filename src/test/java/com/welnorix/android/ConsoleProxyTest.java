/*
 * Tests the console proxy end to end over loopback, as a console on the Wi-Fi would use it. Each
 * test opens the app through DartConsole, binds an origin server on the public test address, and
 * starts the proxy through proxy_start on a free port that the reply reports. Teardown stops the
 * proxy through the channel before it destroys the activity, because ConsoleProxy is a single
 * instance shared by the whole process. The tests cover the status replies, a port that is already
 * taken, CONNECT relaying, absolute-URI forwarding and the 403 for targets that are not public.
 */
package com.welnorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The console proxy, started through the vpnControl channel and used over loopback. The
 * server a console reaches stands at {@link #PUBLIC}, an address that .ci/run puts on lo.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleProxyTest {
    /**
     * Must not be loopback, private or link-local, or isPublic in the proxy would answer 403; the
     * origin can bind here only while this address is on an interface.
     */
    private static final String PUBLIC = "203.0.113.7";

    private final DartConsole dart = new DartConsole();
    /** The server a console wants to reach. */
    private ServerSocket origin;
    private int proxyPort;

    @Before
    public void open() throws Exception {
        dart.open();
        // Runs the main looper for about 200 ms so the events from the activity's startup are
        // delivered before the first call.
        dart.pump(200);
        origin = new ServerSocket(0, 5, InetAddress.getByName(PUBLIC));
        // With port 0 the ServerSocket takes a free port, and the port read from the reply is the
        // one that client sockets connect to.
        dart.line("proxy_start {\"port\": 0}");
        proxyPort = (Integer) ((Map<?, ?>) dart.reply).get("port");
    }

    @After
    public void close() throws Exception {
        // Stop closes the listener and any relayed sockets a test left open in the shared proxy
        // instance.
        dart.line("proxy_stop");
        dart.controller.pause().stop().destroy();
        origin.close();
    }

    /**
     * ISO-8859-1 matches the proxy, which reads and writes header bytes one to one in that
     * charset.
     */
    private static void write(Socket socket, String text) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static BufferedReader reader(Socket socket) throws Exception {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void startStatusAndStopThroughTheChannel() throws Exception {
        // The reply still held here is the one from proxy_start in setup, so this checks the start
        // reply before status is asked for.
        assertEquals(true, ((Map<?, ?>) dart.reply).get("running"));
        dart.line("proxy_status");
        assertEquals(true, ((Map<?, ?>) dart.reply).get("running"));
        assertEquals(proxyPort, ((Map<?, ?>) dart.reply).get("port"));
        dart.line("proxy_stop");
        assertEquals(false, ((Map<?, ?>) dart.reply).get("running"));
    }

    @Test
    public void aTakenPortFails() throws Exception {
        // The origin already holds this port, so the bind fails, start throws, and the channel
        // must answer with a proxy_failed error.
        dart.line("proxy_start {\"port\": " + origin.getLocalPort() + "}");
        assertTrue(dart.logged("error: proxy_failed, "));
    }

    @Test
    public void connectIsRelayedBothWays() throws Exception {
        try (Socket console = new Socket(InetAddress.getLoopbackAddress(), proxyPort)) {
            // The Host header is read and dropped: for CONNECT the proxy dials the host:port from
            // the request line.
            write(console, "CONNECT " + PUBLIC + ":" + origin.getLocalPort() + " HTTP/1.1\r\nHost: x\r\n\r\n");
            BufferedReader fromProxy = reader(console);
            assertEquals("HTTP/1.1 200 Connection established", fromProxy.readLine());
            // The proxy's status reply has no headers, so a blank line follows it at once.
            assertEquals("", fromProxy.readLine());
            // Accepting only after the 200 works because the proxy opens the upstream socket
            // before it replies, so that connection is already waiting in the origin's backlog.
            try (Socket server = origin.accept()) {
                write(console, "ping\n");
                assertEquals("ping", reader(server).readLine());
                write(server, "pong\n");
                assertEquals("pong", fromProxy.readLine());
            }
        }
    }

    @Test
    public void anAbsoluteUriIsForwardedWithItsPath() throws Exception {
        try (Socket console = new Socket(InetAddress.getLoopbackAddress(), proxyPort)) {
            // The proxy must remove the scheme, host and port, keep the raw path with its query,
            // and pass the Host header on unchanged.
            write(console, "GET http://" + PUBLIC + ":" + origin.getLocalPort() + "/scores?top=10 HTTP/1.1\r\n"
                    + "Host: " + PUBLIC + "\r\n\r\n");
            try (Socket server = origin.accept()) {
                BufferedReader request = reader(server);
                assertEquals("GET /scores?top=10 HTTP/1.1", request.readLine());
                assertEquals("Host: " + PUBLIC, request.readLine());
                write(server, "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
            }
            BufferedReader response = reader(console);
            assertEquals("HTTP/1.1 200 OK", response.readLine());
            // Skips the Content-Length header and the blank line that ends the headers.
            response.readLine();
            response.readLine();
            // The body has no newline, but readLine returns it once the origin closes and the
            // relay shuts down output toward the console.
            assertEquals("ok", response.readLine());
        }
    }

    @Test
    public void targetsOnThePhoneOrAPrivateNetworkAreRefused() throws Exception {
        try (Socket console = new Socket(InetAddress.getLoopbackAddress(), proxyPort)) {
            // A read timeout makes a missing reply fail the test instead of blocking it.
            console.setSoTimeout(5000);
            // Loopback is refused in open before any upstream socket exists, even though this port
            // is the proxy's own.
            write(console, "CONNECT 127.0.0.1:" + proxyPort + " HTTP/1.1\r\n\r\n");
            assertEquals("HTTP/1.1 403 Forbidden", reader(console).readLine());
        }
        try (Socket console = new Socket(InetAddress.getLoopbackAddress(), proxyPort)) {
            console.setSoTimeout(5000);
            write(console, "GET http://192.168.1.1/ HTTP/1.1\r\n\r\n");
            assertEquals("HTTP/1.1 403 Forbidden", reader(console).readLine());
        }
    }
}
