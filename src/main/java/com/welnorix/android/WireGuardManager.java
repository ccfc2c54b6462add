package com.welnorix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.wireguard.android.backend.BackendException;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * WireGuard tunnel manager.
 *
 * <p>Responsibilities, in order:
 * <ol>
 *   <li>Hold ONE WireGuard keypair for the device, generated on-device and kept
 *       in private preferences; the public half is exposed via
 *       {@link #publicKey(boolean)}.</li>
 *   <li>Build a {@link Config} from {@link Params} and hand it to the tunnel
 *       through {@link GoBackend}.</li>
 *   <li>Poll statistics so the {@link Listener} receives live traffic totals
 *       and speeds.</li>
 *   <li>Detect that the session has died: a WireGuard peer with a persistent
 *       keepalive and no handshake for {@link #HANDSHAKE_STALE_MS} is considered
 *       gone.</li>
 * </ol>
 */
public final class WireGuardManager {
    private static final String TAG = "WG";

    /** No handshake for this long is treated as a lost session. */
    private static final long HANDSHAKE_STALE_MS = 180_000L;

    /** How long to wait for the first handshake before trying the next port. */
    private static final long HANDSHAKE_WAIT_MS = 5_000L;

    /** Stats poll interval. */
    private static final long STATS_INTERVAL_MS = 2_000L;

    private static final String PREFS = "welnorix_wireguard";
    private static final String KEY_PRIVATE = "private_key";

    /** The single tunnel object handed to the backend; it receives the
     *  backend's state-change callbacks. */
    private final WelnoRixTunnel tunnel = new WelnoRixTunnel();

    private final Context context;
    /**
     * One thread runs connect and disconnect in submission order. Stats polling has its own thread
     * so it never waits behind a connect.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService monitor = Executors.newSingleThreadScheduledExecutor();
    private GoBackend backend;

    /**
     * Read from the worker, monitor and backend callback threads, hence volatile.
     */
    private volatile String stage = STAGE_DISCONNECTED;
    private volatile Listener listener;
    private volatile boolean cancelled;
    // True while WE flip the tunnel state as part of switching ports or tearing down.
    // Without it, the DOWN state we cause ourselves is indistinguishable from
    // the system closing the tunnel, and the user would see a bogus drop.
    private volatile boolean expectingDown;

    private long connectedAt;
    private long lastRx;
    private long lastTx;
    private long lastSampleAt;
    private ScheduledFuture<?> monitorTask;
    private Key peerKey;
    /** Persistent keepalive of the session, 0 when unset. */
    private int keepalive;

    public interface Listener {
        void onStage(String stage);
        void onStats(String duration, long totalRx, long totalTx,
                     long rxSpeed, long txSpeed);
        /** The session is gone for a reason the manager could not recover from. */
        void onDropped(String reason, String message);
    }

    public interface StartCallback {
        void onConnected(int portUsed);
        void onFailed(String reason, String message);
    }

    public static final String STAGE_CONNECTING = "CONNECTING";
    public static final String STAGE_CONNECTED = "CONNECTED";
    public static final String STAGE_DISCONNECTED = "DISCONNECTED";

    private static WireGuardManager instance;

    /**
     * Holds the application context only, so the singleton never keeps an Activity alive.
     */
    public static synchronized WireGuardManager get(Context appContext) {
        if (instance == null) {
            instance = new WireGuardManager(appContext.getApplicationContext());
        }
        return instance;
    }

    private WireGuardManager(Context context) {
        this.context = context;
    }

    /**
     * True while CONNECTING as well as CONNECTED.
     */
    public boolean isRunning() {
        return !STAGE_DISCONNECTED.equals(stage);
    }

    // ================= keys =================

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The device keypair, created once and reused unless {@code regenerate}
     * is set or the stored key cannot be read.
     */
    private synchronized KeyPair keyPair(boolean regenerate) throws Exception {
        // With regenerate set, the stored key is ignored and then overwritten by the new one.
        String saved = regenerate ? null : prefs().getString(KEY_PRIVATE, null);
        if (saved != null) {
            try {
                return new KeyPair(Key.fromBase64(saved));
            } catch (Exception e) {
                Log.w(TAG, "stored key unreadable, generating a new one");
            }
        }
        KeyPair keyPair = new KeyPair();
        // Stored so later calls return the same pair; apply() writes in the background.
        prefs().edit().putString(KEY_PRIVATE, keyPair.getPrivateKey().toBase64()).apply();
        return keyPair;
    }

    /** Public key (base64) of the device keypair. */
    public String publicKey(boolean regenerate) throws Exception {
        return keyPair(regenerate).getPublicKey().toBase64();
    }

    /**
     * The next keyPair call will generate and store a fresh pair.
     */
    public void forgetKey() {
        prefs().edit().remove(KEY_PRIVATE).apply();
    }

    // ================= backend =================

    private synchronized GoBackend backend() {
        if (backend == null) {
            backend = new GoBackend(context);
        }
        return backend;
    }

    /** Build the tunnel config for one endpoint port. */
    private Config buildConfig(Params params, KeyPair keyPair, int port) throws Exception {
        Interface.Builder iface = new Interface.Builder()
                .setKeyPair(keyPair)
                .parseAddresses(params.address);
        if (params.dns != null && !params.dns.isEmpty()) {
            iface.parseDnsServers(join(params.dns));
        }
        if (params.mtu > 0) {
            iface.setMtu(params.mtu);
        }
        // Per-app split tunneling. An empty or absent list, or any other mode,
        // routes all apps.
        if (params.apps != null && !params.apps.isEmpty()) {
            // Matched exactly and case-sensitively; any other value leaves all apps routed.
            if ("allowed".equals(params.splitMode)) {
                iface.includeApplications(params.apps);
            } else if ("disallowed".equals(params.splitMode)) {
                iface.excludeApplications(params.apps);
            }
        }

        Peer.Builder peer = new Peer.Builder()
                .parsePublicKey(params.peerPublicKey)
                .parseEndpoint(params.endpointIp + ":" + port)
                .parseAllowedIPs(params.allowedIps == null || params.allowedIps.isEmpty()
                        ? "0.0.0.0/0"
                        : join(params.allowedIps));
        if (params.keepalive > 0) {
            peer.setPersistentKeepalive(params.keepalive);
        }

        return new Config.Builder()
                .setInterface(iface.build())
                .addPeer(peer.build())
                .build();
    }

    private static String join(List<String> values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (out.length() > 0) out.append(", ");
            out.append(value);
        }
        return out.toString();
    }

    /**
     * Bring the tunnel up. Tries the ports in order until one produces a
     * handshake.
     */
    public void connect(Params params, StartCallback callback) {
        // Reset before queuing so an earlier disconnect() does not cancel this attempt;
        // disconnect() sets it again to stop the port loop and the handshake wait.
        cancelled = false;
        setStage(STAGE_CONNECTING);
        worker.execute(() -> {
            int connectedPort = -1;
            try {
                KeyPair keyPair = keyPair(false);
                // Must be set before the first wait: lastHandshake() and sample() look up this
                // peer's stats by this key.
                peerKey = Key.fromBase64(params.peerPublicKey);
                keepalive = params.keepalive;
                // Ports are tried in list order. An empty list leaves connectedPort at -1. A null
                // list throws and ends up in the wg_failed branch.
                for (int port : params.ports) {
                    if (cancelled) break;
                    Log.d(TAG, "trying port " + port);
                    // Bringing the tunnel up or swapping the config for the next port can produce
                    // DOWN callbacks we caused ourselves; this flag keeps onStateChange from
                    // reporting them as drops.
                    expectingDown = true;
                    backend().setState(tunnel, Tunnel.State.UP, buildConfig(params, keyPair, port));
                    expectingDown = false;
                    // Each port gets up to HANDSHAKE_WAIT_MS, so three silent ports take about 15
                    // s plus setup time.
                    if (waitForHandshake()) {
                        connectedPort = port;
                        break;
                    }
                }
            } catch (BackendException e) {
                Log.e(TAG, "backend refused: " + e.getReason());
                down();
                setStage(STAGE_DISCONNECTED);
                // Only a refused VPN permission maps to "denied"; every other backend reason is
                // reported as wg_failed.
                if (e.getReason() == BackendException.Reason.VPN_NOT_AUTHORIZED) {
                    callback.onFailed("denied",
                            "\u0627\u062c\u0627\u0632\u0647\u0654 \u0628\u0631\u0642\u0631\u0627\u0631\u06cc \u0627\u062a\u0635\u0627\u0644 \u062f\u0627\u062f\u0647 \u0646\u0634\u062f");
                } else {
                    callback.onFailed("wg_failed",
                            "\u0631\u0627\u0647\u200c\u0627\u0646\u062f\u0627\u0632\u06cc WireGuard \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f");
                }
                return;
            } catch (Throwable e) {
                Log.e(TAG, "connect failed", e);
                down();
                setStage(STAGE_DISCONNECTED);
                callback.onFailed("wg_failed",
                        "\u0631\u0627\u0647\u200c\u0627\u0646\u062f\u0627\u0632\u06cc WireGuard \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f");
                return;
            }

            // Checked after the loop, so a cancel arriving even after a successful handshake still
            // ends as "cancelled" with the tunnel down.
            if (cancelled) {
                down();
                setStage(STAGE_DISCONNECTED);
                callback.onFailed("cancelled", "");
                return;
            }
            if (connectedPort < 0) {
                down();
                setStage(STAGE_DISCONNECTED);
                callback.onFailed("wg_no_handshake",
                        "WireGuard \u0631\u0648\u06cc \u0647\u06cc\u0686\u200c\u06a9\u062f\u0627\u0645 \u0627\u0632 \u067e\u0648\u0631\u062a\u200c\u0647\u0627 \u067e\u0627\u0633\u062e \u0646\u06af\u0631\u0641\u062a");
                return;
            }

            // Counters start at zero, so the first speed sample covers all traffic since the
            // tunnel came up, divided by the time since connection.
            connectedAt = System.currentTimeMillis();
            lastRx = 0;
            lastTx = 0;
            lastSampleAt = connectedAt;
            startMonitor();
            setStage(STAGE_CONNECTED);
            callback.onConnected(connectedPort);
        });
    }

    /** Poll until the first handshake lands or the deadline passes. */
    private boolean waitForHandshake() throws InterruptedException {
        long deadline = System.currentTimeMillis() + HANDSHAKE_WAIT_MS;
        while (System.currentTimeMillis() < deadline) {
            if (cancelled) return false;
            // A handshake time above 0 means at least one handshake has completed.
            if (lastHandshake() > 0) return true;
            Thread.sleep(250);
        }
        return false;
    }

    /** 0 when no handshake has completed yet. */
    private long lastHandshake() {
        try {
            Statistics stats = backend().getStatistics(tunnel);
            Statistics.PeerStats peer = stats.peer(peerKey);
            return peer == null ? 0 : peer.latestHandshakeEpochMillis();
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * The flag is set on the caller's thread so a running connect loop sees it at once. The
     * teardown is queued on the single worker, so it runs only after that connect task returns.
     */
    public void disconnect() {
        cancelled = true;
        worker.execute(() -> {
            stopMonitor();
            down();
            setStage(STAGE_DISCONNECTED);
        });
    }

    private void down() {
        try {
            expectingDown = true;
            // Skips creating a backend just to tear down when none was ever used.
            if (backend != null) {
                backend.setState(tunnel, Tunnel.State.DOWN, null);
            }
        } catch (Throwable e) {
            Log.w(TAG, "tunnel did not come down cleanly: " + e.getMessage());
        } finally {
            expectingDown = false;
        }
    }

    // ================= monitoring =================

    private void startMonitor() {
        stopMonitor();
        // Fixed delay means a slow stats call pushes the next one back instead of stacking calls.
        // The first sample comes after 2 s.
        monitorTask = monitor.scheduleWithFixedDelay(
                this::sample, STATS_INTERVAL_MS, STATS_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void stopMonitor() {
        if (monitorTask != null) {
            // false lets a sample already running finish rather than interrupting it.
            monitorTask.cancel(false);
            monitorTask = null;
        }
    }

    /** Poll stats, push them to the listener, and watch for a dead session. */
    private void sample() {
        // Once a drop or disconnect clears the stage, remaining scheduled runs do nothing.
        if (!STAGE_CONNECTED.equals(stage)) return;
        try {
            Statistics stats = backend().getStatistics(tunnel);
            long now = System.currentTimeMillis();
            long rx = stats.totalRx();
            long tx = stats.totalTx();
            // Clamped to 1 ms to avoid dividing by zero. For example, 500_000 more bytes over 2000
            // ms gives 250_000 bytes/s.
            long elapsed = Math.max(1, now - lastSampleAt);
            // Clamped at 0 so a counter that drops below the last sample never yields a negative
            // speed.
            long rxSpeed = Math.max(0, rx - lastRx) * 1000 / elapsed;
            long txSpeed = Math.max(0, tx - lastTx) * 1000 / elapsed;
            lastRx = rx;
            lastTx = tx;
            lastSampleAt = now;

            // Hours do not wrap: 3725 s gives "01:02:05", and 360000 s gives "100:00:00".
            // Locale.US keeps the digits ASCII.
            long secs = (now - connectedAt) / 1000;
            String duration = String.format(Locale.US, "%02d:%02d:%02d",
                    secs / 3600, secs / 60 % 60, secs % 60);
            Listener l = listener;
            if (l != null) {
                l.onStats(duration, rx, tx, rxSpeed, txSpeed);
            }

            // With a keepalive, a handshake older than HANDSHAKE_STALE_MS means the
            // session is gone. Without one, an idle tunnel makes no new handshake.
            Statistics.PeerStats peer = stats.peer(peerKey);
            long handshake = peer == null ? 0 : peer.latestHandshakeEpochMillis();
            // handshake > 0 skips peers that have not handshaken yet. Example: 181_000 ms since
            // the last handshake exceeds 180_000 and counts as a drop.
            if (keepalive > 0 && handshake > 0 && now - handshake > HANDSHAKE_STALE_MS) {
                Log.w(TAG, "no handshake for " + ((now - handshake) / 1000) + " s, treating as dropped");
                dropped("wg_no_handshake",
                        "\u0627\u0631\u062a\u0628\u0627\u0637 WireGuard \u0628\u0627 \u0633\u0631\u0648\u0631 \u0642\u0637\u0639 \u0634\u062f");
            }
        } catch (Throwable e) {
            Log.w(TAG, "stats unavailable: " + e.getMessage());
        }
    }

    private void dropped(String reason, String message) {
        stopMonitor();
        // Stage is still CONNECTED here. down() raising expectingDown is what stops onStateChange
        // from reporting this same drop a second time.
        down();
        // Set directly rather than through setStage so the listener gets onDropped before onStage.
        stage = STAGE_DISCONNECTED;
        Listener l = listener;
        if (l != null) {
            l.onDropped(reason, message);
            l.onStage(STAGE_DISCONNECTED);
        }
    }

    private void setStage(String value) {
        stage = value;
        Listener l = listener;
        if (l != null) {
            l.onStage(value);
        }
    }

    public String getStage() {
        return stage;
    }

    public void setListener(Listener value) {
        listener = value;
    }

    /** The parameters of one connect call. */
    public static final class Params {
        public String endpointIp;
        public List<Integer> ports;
        public String address;
        public List<String> dns;
        public int mtu;
        public int keepalive;
        public List<String> allowedIps;
        public String peerPublicKey;
        public String splitMode; // allowed|disallowed|null
        public List<String> apps;
        public String name;
    }

    /** Concrete {@link Tunnel} handed to the backend; receives its state changes. */
    private final class WelnoRixTunnel implements Tunnel {
        @Override
        public String getName() {
            return "welnorix";
        }

        @Override
        public void onStateChange(State newState) {
            // A DOWN we did not ask for while connected means the system closed
            // the tunnel; report it as a drop.
            if (newState == State.DOWN
                    && !expectingDown
                    && STAGE_CONNECTED.equals(stage)) {
                stopMonitor();
                // Set directly for the same reason: onDropped must reach the listener before
                // onStage.
                stage = STAGE_DISCONNECTED;
                Listener current = listener;
                if (current != null) {
                    current.onDropped("revoked",
                            "\u0627\u062a\u0635\u0627\u0644 \u062a\u0648\u0633\u0637 \u0633\u06cc\u0633\u062a\u0645 \u0628\u0633\u062a\u0647 \u0634\u062f");
                    current.onStage(STAGE_DISCONNECTED);
                }
            }
        }
    }
}
