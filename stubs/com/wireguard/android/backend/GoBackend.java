// Stand-in for wireguard-android's GoBackend. The real one runs wireguard-go (native code built
// for Android) on the phone's tun device, which these machines lack; the aar's GoBackend classes
// are kept out of the build. This plain device talks to the peer's endpoint over UDP and counts
// each datagram that comes back as a handshake, so WireGuardManager's port fallback, statistics
// and drop detection run against a real UDP peer. No Noise handshake is computed here.
package com.wireguard.android.backend;

import android.content.Context;
import android.net.VpnService;
import android.util.Log;

import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;

public final class GoBackend {
    private static final String TAG = "WireGuard/GoBackend";
    /** Size of a WireGuard handshake initiation message. */
    private static final int HANDSHAKE_INITIATION_SIZE = 148;

    private final Context context;
    /** The tunnel that is up, or null. */
    private Session session;

    public GoBackend(Context context) {
        this.context = context;
    }

    /** UP needs VPN consent; it takes down any tunnel that is up first. Anything else is DOWN. */
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config)
            throws Exception {
        if (state == Tunnel.State.UP) {
            if (VpnService.prepare(context) != null) {
                throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            }
            closeSession();
            // The real backend hands these to VpnService.Builder; here they are only logged.
            Log.i(TAG, "bringing " + tunnel.getName() + " up: apps included "
                    + config.getInterface().getIncludedApplications() + ", excluded "
                    + config.getInterface().getExcludedApplications());
            session = new Session(tunnel, config);
            session.start();
            tunnel.onStateChange(Tunnel.State.UP);
            return Tunnel.State.UP;
        }
        closeSession();
        return Tunnel.State.DOWN;
    }

    /** The peer's traffic and last handshake (0 before any reply) while the tunnel is up. */
    public synchronized Statistics getStatistics(Tunnel tunnel) {
        Statistics stats = new Statistics();
        if (session != null && session.tunnel == tunnel) {
            stats.add(session.peerKey, session.rxBytes, session.txBytes, session.handshakeAt);
        }
        return stats;
    }

    private synchronized void closeSession() {
        if (session != null) {
            session.socket.close();
            Tunnel tunnel = session.tunnel;
            session = null;
            tunnel.onStateChange(Tunnel.State.DOWN);
        }
    }

    /** One tunnel that is up: a UDP socket to the peer and the thread that reads it. */
    private final class Session extends Thread {
        final Tunnel tunnel;
        final Key peerKey;
        final DatagramSocket socket = new DatagramSocket();
        final byte[] initiation = new byte[HANDSHAKE_INITIATION_SIZE];
        final long keepaliveMs;
        volatile long rxBytes;
        volatile long txBytes;
        volatile long handshakeAt;
        long sentAt;

        Session(Tunnel tunnel, Config config) throws IOException {
            this.tunnel = tunnel;
            Peer peer = config.getPeers().get(0);
            InetEndpoint endpoint = peer.getEndpoint().orElseThrow(() -> new IOException("peer has no endpoint"));
            peerKey = peer.getPublicKey();
            keepaliveMs = peer.getPersistentKeepalive().orElse(0) * 1000L;
            // Shaped like a handshake initiation: message type 1, then our public key.
            initiation[0] = 1;
            byte[] ours = config.getInterface().getKeyPair().getPublicKey().getBytes();
            System.arraycopy(ours, 0, initiation, 8, ours.length);
            socket.connect(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()));
            socket.setSoTimeout(250);
            setDaemon(true);
        }

        private void sendInitiation() throws IOException {
            sentAt = System.currentTimeMillis();
            socket.send(new DatagramPacket(initiation, initiation.length));
            txBytes += initiation.length;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    // The first initiation at once, then one every keepalive when one is set.
                    if (sentAt == 0 || keepaliveMs > 0 && System.currentTimeMillis() - sentAt >= keepaliveMs) {
                        sendInitiation();
                    }
                    DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                    socket.receive(reply);
                    rxBytes += reply.getLength();
                    handshakeAt = System.currentTimeMillis();
                } catch (SocketTimeoutException | PortUnreachableException e) {
                    // No answer yet.
                } catch (IOException e) {
                    Log.d(TAG, "socket closed: " + e.getMessage());
                }
                // Consent withdrawn in the system settings: the system closes the tunnel.
                if (VpnService.prepare(context) != null) {
                    synchronized (GoBackend.this) {
                        if (session == this) {
                            closeSession();
                        }
                    }
                }
            }
        }
    }
}
