package com.welnorix.android;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTP proxy for a game console on the same Wi-Fi. A console cannot run a VPN
 * app, so it is pointed at the phone (its LAN address and this port) and its
 * traffic goes out through the phone, and so through the tunnel.
 *
 * <p>Each connection is served on its own thread: {@code CONNECT host:port} is
 * answered with 200 and relayed both ways; an absolute-URI request
 * ({@code GET http://host[:port]/path}) is forwarded to that host with its path.
 * A target on the phone itself or on a private network is refused with 403, so
 * that a client on the Wi-Fi reaches only the internet through the phone.
 */
public final class ConsoleProxy {
    private static final String TAG = "ConsoleProxy";

    private static ConsoleProxy instance;

    private ServerSocket listener;
    /**
     * Keeps the last bound port after stop(), so status() can report it together with
     * running=false.
     */
    private int port;
    /** Client and upstream sockets still open, closed by {@link #stop()}. */
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    /**
     * Created on first use; every caller shares this one instance and its connections.
     */
    public static synchronized ConsoleProxy get() {
        if (instance == null) {
            instance = new ConsoleProxy();
        }
        return instance;
    }

    private ConsoleProxy() {
    }

    /**
     * Listen on all interfaces at {@code port}; a running listener is stopped
     * first. Throws the bind error when the port is taken.
     */
    public synchronized void start(int port) throws IOException {
        // A restart goes through stop() first, so an earlier listener and its connections never
        // outlive the call. stop() is synchronized on the same object, and Java locks are
        // reentrant.
        stop();
        // Port 0 lets the system choose a free port. getLocalPort() then reports the port that was
        // actually bound.
        ServerSocket server = new ServerSocket(port);
        listener = server;
        this.port = server.getLocalPort();
        // The thread gets this ServerSocket rather than reading the listener field, so after a
        // restart it still watches only its own socket.
        new Thread(() -> accept(server), "console-proxy").start();
        Log.i(TAG, "listening on " + this.port);
    }

    /** Close the listener and every open connection. */
    public synchronized void stop() {
        if (listener != null) {
            close(listener);
            listener = null;
        }
        for (Socket socket : connections) {
            close(socket);
        }
        connections.clear();
    }

    /** For the Dart side: running, port, and the LAN address a console should enter. */
    public synchronized Map<String, Object> status() {
        Map<String, Object> status = new HashMap<>();
        status.put("running", listener != null);
        status.put("port", port);
        status.put("address", lanAddress());
        return status;
    }

    private void accept(ServerSocket server) {
        // stop() closes the socket, which makes accept() throw. The exception is logged and this
        // check then ends the loop.
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                // Registered before the thread starts, so a stop() that comes before serve() runs
                // still closes it.
                connections.add(client);
                new Thread(() -> serve(client), "console-proxy-client").start();
            } catch (IOException e) {
                Log.d(TAG, "listener closed: " + e.getMessage());
            }
        }
    }

    /** Serve one proxy request, then relay until either side closes. */
    private void serve(Socket client) {
        Socket upstream = null;
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // Expected as "METHOD target version". The headers are read up to the empty line
            // before that is checked. readLine() also returns empty at end of stream, so a client
            // that closes mid-headers ends this loop.
            String[] request = readLine(in).split(" ");
            StringBuilder headers = new StringBuilder();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                headers.append(line).append("\r\n");
            }
            if (request.length != 3) {
                reply(out, "400 Bad Request");
                return;
            }
            if ("CONNECT".equalsIgnoreCase(request[0])) {
                // host:port, split at the last colon: URI reads no host from a name
                // with an underscore, and a null host is the phone itself.
                int colon = request[1].lastIndexOf(':');
                // The port is present only if the last colon comes after any ']'.
                // "example.com:8443" gives 8443. With "example.com" both indexes are -1, so the
                // default is 443. A port that is not a number throws, and the client is closed
                // with no reply.
                boolean hasPort = colon > request[1].lastIndexOf(']');
                upstream = open(out, hasPort ? request[1].substring(0, colon) : request[1],
                        hasPort ? Integer.parseInt(request[1].substring(colon + 1)) : 443);
                if (upstream == null) {
                    return;
                }
                // Sent only after the upstream socket is open, so 200 means the relay exists.
                reply(out, "200 Connection established");
            } else {
                URI target = URI.create(request[1]);
                // Only absolute http URIs are forwarded; https goes through CONNECT. A relative
                // target such as "/x" has no host and gets 400.
                if (!"http".equalsIgnoreCase(target.getScheme()) || target.getHost() == null) {
                    reply(out, "400 Bad Request");
                    return;
                }
                // getPort() is -1 when the URI names no port, so 80 is used.
                upstream = open(out, target.getHost(), target.getPort() < 0 ? 80 : target.getPort());
                if (upstream == null) {
                    return;
                }
                String path = target.getRawPath().isEmpty() ? "/" : target.getRawPath();
                if (target.getRawQuery() != null) {
                    path += "?" + target.getRawQuery();
                }
                // The request line is rewritten to origin form, and the headers, Host included,
                // are passed on as read.
                upstream.getOutputStream().write((request[0] + " " + path + " " + request[2] + "\r\n"
                        + headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            Socket server = upstream;
            // The same buffered stream is handed on, so body bytes it already read past the
            // headers are still relayed.
            new Thread(() -> pipe(in, server), "console-proxy-up").start();
            // This thread relays upstream to client. When it ends, finally closes both sockets,
            // and that also ends the other relay.
            pipe(upstream.getInputStream(), client);
        } catch (Exception e) {
            Log.d(TAG, "connection ended: " + e.getMessage());
        } finally {
            // Also runs after a 400 or 403 reply, closing the client once the status line is out.
            close(client);
            connections.remove(client);
            if (upstream != null) {
                close(upstream);
                connections.remove(upstream);
            }
        }
    }

    /**
     * Opens the upstream socket to the address the host resolves to, or replies
     * 403 and returns null when that address is not public.
     */
    private Socket open(OutputStream out, String host, int port) throws IOException {
        // Resolved once, and the address that passed the check is the one connected to; the host
        // name is not looked up again. An unknown host throws and the client gets no reply.
        InetAddress address = InetAddress.getByName(host);
        if (!isPublic(address)) {
            reply(out, "403 Forbidden");
            return null;
        }
        Socket upstream = new Socket(address, port);
        connections.add(upstream);
        return upstream;
    }

    private static void reply(OutputStream out, String status) throws IOException {
        // A status line with no headers, then the blank line that ends the header block.
        out.write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Copy until the source ends, then tell the other side that no more comes. */
    private static void pipe(InputStream from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            OutputStream out = to.getOutputStream();
            for (int n = from.read(buffer); n >= 0; n = from.read(buffer)) {
                out.write(buffer, 0, n);
                // Flushed per chunk so small interactive writes are not held back.
                out.flush();
            }
            // Half-close: the other side reads end of stream, while the opposite direction keeps
            // running.
            to.shutdownOutput();
        } catch (IOException e) {
            Log.d(TAG, "relay ended: " + e.getMessage());
        }
    }

    /** One header line without its CRLF; empty at the end of the headers or the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // LF ends a line, and a CR anywhere in it is dropped. ISO-8859-1 maps each byte to exactly
        // one char.
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    /**
     * Whether a client may reach {@code address} through the phone: not the phone
     * itself (loopback, any-local) and not a private or link-local network, such
     * as the Wi-Fi's or the tunnel's own.
     */
    private static boolean isPublic(InetAddress address) {
        // isSiteLocalAddress covers 10/8, 172.16/12 and 192.168/16, and fec0::/10 for IPv6. The
        // last test adds fc00::/7: for fd00::1, 0xfd & 0xfe is 0xfc.
        return !(address.isLoopbackAddress() || address.isAnyLocalAddress()
                || address.isSiteLocalAddress() || address.isLinkLocalAddress()
                || address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc);
    }

    /**
     * The phone's Wi-Fi/LAN IPv4, or null; the tunnel's own (point-to-point)
     * interface is left out.
     */
    private static String lanAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Loopback and point-to-point interfaces are skipped. The first IPv4 address
                // found, in the order the system lists interfaces, is returned.
                if (!nif.isUp() || nif.isLoopback() || nif.isPointToPoint()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "no interfaces: " + e.getMessage());
        }
        return null;
    }

    /**
     * A failed close is ignored because the socket is being discarded either way.
     */
    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
