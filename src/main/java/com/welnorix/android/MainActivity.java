/*
 * Bridges a Flutter UI to two VPN engines: an OpenVPN profile built from a config file, and
 * WireGuard driven through WireGuardManager. Dart requests arrive on the vpnControl method channel
 * and are dispatched by onMethodCall. Results go back as replies and as events on four streams:
 * the mapped stage, traffic status JSON, "code|message" errors, and the raw upper-cased engine
 * state. OpenVPN states come in as local connectionState broadcasts and WireGuard states through
 * the Listener callbacks; both end in setStage, which maps them to
 * connected/connecting/disconnected, shows or cancels the status notification, and stops the
 * console proxy on disconnect. Shared fields hold the last start arguments, the split-tunnel
 * choice, the cached status and the flags that filter replayed OpenVPN states; VpnService consent
 * is obtained before either engine starts.
 */
package com.welnorix.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Implements WireGuardManager.Listener so WireGuard lifecycle, traffic and drop events reach this
 * activity; each callback reposts onto the UI thread before touching the event sinks.
 */
public class MainActivity extends FlutterActivity
        implements WireGuardManager.Listener {

    private static final String TAG = "VPN";
    /**
     * Request code for the OpenVPN consent dialog; onActivityResult matches on it to call startVPN
     * or report the refusal.
     */
    private static final int VPN_REQUEST_ID = 1;
    // Distinct request code for the WireGuard VpnService.prepare consent, so its
    // result is not confused with the OpenVPN one.
    private static final int WG_REQUEST_ID = 2;
    /**
     * Parked WireGuard start while the consent dialog is showing; startWireGuard sets this and
     * pendingWgResult together, and onActivityResult reads and clears both.
     */
    private WireGuardManager.Params pendingWgParams;
    private MethodChannel.Result pendingWgResult;

    /**
     * Channel names are the keys the Dart side opens; renaming one here without the Dart side
     * silently disconnects that stream or call.
     */
    private static final String METHOD_CHANNEL_VPN_CONTROL = "vpnControl";
    private static final String EVENT_CHANNEL_VPN_STATUS = "vpnStatus";
    private static final String EVENT_CHANNEL_VPN_STAGE = "vpnStage";
    private static final String EVENT_CHANNEL_VPN_ERROR = "vpnError";
    private static final String EVENT_CHANNEL_VPN_DETAIL = "vpnDetail";

    /**
     * The only three stage values sent on the vpnStage stream; toFlutterStage folds every engine
     * state into one of them.
     */
    private static final String VPN_CONNECTED  = "connected";
    private static final String VPN_CONNECTING = "connecting";
    private static final String VPN_DISCONNECTED = "disconnected";

    /**
     * Status notification channel and ID; reusing NOTIFICATION_ID means each new connected message
     * replaces the previous one rather than stacking.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "vpn_status_channel";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Errors use their own channel and ID so an error notification never replaces the ongoing
     * status one.
     */
    private static final String ERROR_CHANNEL_ID = "vpn_error_channel";
    private static final int ERROR_NOTIFICATION_ID = 2;

    // Tunnel configuration handed over by the Dart layer.
    private String config = "";
    /**
     * Credentials from the start call, copied into the profile by startVPN.
     */
    private String username = "";
    private String password = "";
    private String name = "";
    /**
     * DNS defaults from VpnProfile; a start call only overwrites them when it passes a non-null
     * value, so omitted servers keep whatever the previous start set.
     */
    private String dns1 = VpnProfile.DEFAULT_DNS1;
    private String dns2 = VpnProfile.DEFAULT_DNS2;

    // Per-app split tunneling: how the apps in `splitApps` are routed.
    // "none" (everything full), "allowed" (only these use the tunnel), or
    // "disallowed" (these bypass it).
    private String splitMode = "none";
    /**
     * Holds only packages that resolved on this device, since readSplitArguments filters them
     * through installedOnly.
     */
    private ArrayList<String> splitApps = new ArrayList<>();

    /**
     * Set lazily by either channel-creation method; when it stays null, notifications are skipped
     * rather than failing.
     */
    private NotificationManager notificationManager;
    /**
     * Registered in onCreate and unregistered in onDestroy; holds the OpenVPN state listener.
     */
    private BroadcastReceiver connectionReceiver;

    /**
     * Created in configureFlutterEngine; finish dereferences them, so finish relies on the engine
     * having been configured.
     */
    private EventChannel vpnStageEvent;
    private EventChannel vpnStatusEvent;
    private EventChannel vpnErrorEvent;
    private EventChannel vpnDetailEvent;

    private MethodChannel vpnControlMethod;

    /**
     * Built from the config file in prepareVPN, completed in startVPN and cleared in stopTunnel;
     * startVPN uses it directly, so it must follow a successful prepareVPN.
     */
    private VpnProfile vpnProfile;

    /**
     * Each sink is non-null only between the Dart side's listen and cancel; every send checks it
     * first.
     */
    private EventChannel.EventSink vpnStatusSink;
    private EventChannel.EventSink vpnStageSink;
    private EventChannel.EventSink vpnErrorSink;
    private EventChannel.EventSink vpnDetailSink;

    /**
     * Last traffic status, kept even when no listener exists so refresh_status and onResume can
     * replay it; cleared on stop and on a WireGuard launch so an old session's numbers are not
     * shown.
     */
    private JSONObject localJson;
    /**
     * Becomes false once the window detaches, after which no stream events are sent; nothing in
     * this class sets it back to true.
     */
    private boolean attached = true;

    // OpenVPN may replay earlier stages right after a start. For 5s after a connect
    // request: ignore anything except VPN_GENERATE_CONFIG so those replays can't
    // flicker the UI.
    private long openVpnStartAt = 0;

    // A manual stop is pending; cleared when a new OpenVPN start is requested.
    private boolean openVpnStopPending = false;

    /**
     * Detaches the Dart handlers before the activity finishes so no further calls or listens are
     * routed to it.
     */
    @Override
    public void finish() {
        vpnStageEvent.setStreamHandler(null);
        vpnControlMethod.setMethodCallHandler(null);
        vpnStatusEvent.setStreamHandler(null);
        vpnErrorEvent.setStreamHandler(null);
        super.finish();
    }

    /**
     * MultiDex.install needs the base context, so it must come after super.attachBaseContext.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    /**
     * Both notification channels are created before any receiver or listener is registered, so
     * notificationManager is normally set before the first stage arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.getLogger("MESA")
                .setLevel(Level.OFF);

        createNotificationChannel();
        createErrorNotificationChannel();

        // Receives OpenVPN lifecycle and traffic broadcasts; while WireGuard holds the tunnel they
        // are dropped so the two engines never both drive the UI.
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // WireGuard reports its lifecycle through the Listener callbacks
                // below; OpenVPN still reaches this receiver, so ignore it then.
                if (wireGuardRunning()) {
                    return;
                }
                // A broadcast without a state extra updates only the traffic numbers.
                String state = intent.getStringExtra("state");
                if (state != null) {
                    onOpenVpnState(state);
                }
                // Only some broadcasts carry traffic fields.
                if (intent.hasExtra("duration")) {
                    sendStatus(
                            intent.getStringExtra("duration"),
                            intent.getLongExtra("bytesIn", 0),
                            intent.getLongExtra("bytesOut", 0),
                            intent.getLongExtra("speedIn", 0),
                            intent.getLongExtra("speedOut", 0)
                    );
                }
            }
        };

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process with
        // action connectionState arrive here.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(connectionReceiver, new IntentFilter("connectionState"));

        // Makes this activity the WireGuard listener so onStage, onStats and onDropped receive
        // that engine's events.
        WireGuardManager.get(this).setListener(this);
    }

    /**
     * The null check and reset keep a second onDestroy from unregistering the receiver twice.
     */
    @Override
    protected void onDestroy() {
        if (connectionReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Each event channel stores its sink in onListen and nulls it in onCancel; the send methods
     * depend on that to know whether anyone is listening.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        vpnStageEvent = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), EVENT_CHANNEL_VPN_STAGE);
        vpnStageEvent.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object o, EventChannel.EventSink eventSink) {
                vpnStageSink = eventSink;
            }

            @Override
            public void onCancel(Object o) {
                vpnStageSink = null;
            }
        });

        vpnStatusEvent = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), EVENT_CHANNEL_VPN_STATUS);
        vpnStatusEvent.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object o, EventChannel.EventSink eventSink) {
                vpnStatusSink = eventSink;
            }

            @Override
            public void onCancel(Object o) {
                vpnStatusSink = null;
            }
        });

        vpnErrorEvent = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), EVENT_CHANNEL_VPN_ERROR);
        vpnErrorEvent.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object o, EventChannel.EventSink eventSink) {
                vpnErrorSink = eventSink;
            }

            @Override
            public void onCancel(Object o) {
                vpnErrorSink = null;
            }
        });

        vpnDetailEvent = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), EVENT_CHANNEL_VPN_DETAIL);
        vpnDetailEvent.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object o, EventChannel.EventSink eventSink) {
                vpnDetailSink = eventSink;
            }

            @Override
            public void onCancel(Object o) {
                vpnDetailSink = null;
            }
        });

        // All Dart-initiated actions enter through this one channel and are dispatched by
        // onMethodCall.
        vpnControlMethod = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), METHOD_CHANNEL_VPN_CONTROL);
        vpnControlMethod.setMethodCallHandler(this::onMethodCall);
    }

    /**
     * Every branch answers result exactly once, some of them later: installed_apps answers from a
     * worker thread's repost, and wg_start may answer from the consent result or the WireGuard
     * callback.
     */
    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "start": {
                // config is a file path, not the config text; prepareVPN reads the file. The
                // display name comes from the country argument.
                config = call.argument("config");
                name = call.argument("country");
                username = call.argument("username");
                password = call.argument("password");
                if (call.argument("dns1") != null) {
                    dns1 = call.argument("dns1");
                }
                if (call.argument("dns2") != null) {
                    dns2 = call.argument("dns2");
                }

                // Split arguments are stored before validation, so they are replaced even when the
                // call is then rejected.
                readSplitArguments(call);

                // Only config and country are required; a null username or password is passed on
                // to the profile unchanged.
                if (config == null || name == null) {
                    Log.e(TAG, "Config not valid!");
                    result.error("CONFIG_ERROR", "Config or name is null", null);
                } else {
                    prepareVPN();
                    // Success only means the attempt began; network, parse and consent failures
                    // surface later through the stage and error streams.
                    result.success(true);
                }
                break;
            }
            case "stop":
                stopTunnel(result);
                break;
            case "kill_switch":
                // kill_switch opens the system VPN settings screen and replies true right away;
                // nothing is toggled here.
                startActivity(new Intent("android.settings.VPN_SETTINGS"));
                result.success(true);
                break;
            case "refresh":
                // Re-emits the engine's current stage; for OpenVPN this goes through the replay
                // and stop filters.
                updateVPNStages();
                result.success(true);
                break;
            case "proxy_start": {
                startConsoleProxy(call, result);
                break;
            }
            case "proxy_stop":
                ConsoleProxy.get().stop();
                // Replies with the proxy status read after the stop, so Dart sees the stopped
                // state.
                result.success(ConsoleProxy.get().status());
                break;
            case "proxy_status":
                result.success(ConsoleProxy.get().status());
                break;
            case "installed_apps":
                listInstalledApps(result);
                break;
            case "wg_start":
                startWireGuard(call, result);
                break;
            case "wg_public_key":
                wireGuardPublicKey(call, result);
                break;
            case "wg_forget":
                WireGuardManager.get(this).forgetKey();
                result.success(true);
                break;
            case "refresh_status":
                // Resends the cached status JSON; does nothing when no status has been cached.
                updateVPNStatus();
                result.success(true);
                break;
            case "stage":
                // Replies synchronously with the mapped stage string instead of emitting an event.
                result.success(currentStage());
                break;
            case "device_info":
                result.success(deviceInfo());
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Starts the console proxy on the requested port (8080 by default) and
     * replies with its status.
     */
    private void startConsoleProxy(MethodCall call, MethodChannel.Result result) {
        // Integer argument; when Dart omits port the proxy uses 8080, and any exception from start
        // becomes a proxy_failed reply carrying its message.
        Integer requested = call.argument("port");
        try {
            ConsoleProxy.get().start(requested != null ? requested : 8080);
            result.success(ConsoleProxy.get().status());
        } catch (Exception e) {
            Log.w(TAG, "Console proxy: " + e.getMessage());
            result.error("proxy_failed", e.getMessage(), null);
        }
    }

    /**
     * Returns manufacturer, model and OS release string, all from Build, for the Dart side.
     */
    private Map<String, String> deviceInfo() {
        Map<String, String> info = new HashMap<>();
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("release", Build.VERSION.RELEASE);
        return info;
    }

    /**
     * WireGuard stages go straight to setStage, so the OpenVPN replay window and stop-pending
     * filter never apply to them.
     */
    @Override
    public void onStage(final String stage) {
        runOnUiThread(() -> setStage(stage));
    }

    @Override
    public void onStats(final String duration, final long bytesIn, final long bytesOut,
                        final long speedIn, final long speedOut) {
        runOnUiThread(() -> sendStatus(duration, bytesIn, bytesOut, speedIn, speedOut));
    }

    /**
     * Only reports the error; the stage is left to whatever onStage reports.
     */
    @Override
    public void onDropped(final String code, final String message) {
        runOnUiThread(() -> sendVpnError(code, message));
    }

    /** The current stage in Flutter's vocabulary, whichever engine is running. */
    private String currentStage() {
        if (wireGuardRunning()) {
            return toFlutterStage(WireGuardManager.get(this).getStage());
        }
        return toFlutterStage(OpenVPNService.getStatus());
    }

    /** On-demand stage refresh — the resume/lifecycle poll relies on this. */
    private void updateVPNStages() {
        if (wireGuardRunning()) {
            setStage(WireGuardManager.get(this).getStage());
        } else {
            onOpenVpnState(OpenVPNService.getStatus());
        }
    }

    /**
     * Builds the status JSON with keys duration, bytes_in, bytes_out, speed_in and speed_out; a
     * null duration becomes "00:00:00". It is cached before sending so a later refresh can replay
     * it.
     */
    private void sendStatus(String duration, long bytesIn, long bytesOut,
                            long speedIn, long speedOut) {
        try {
            JSONObject status = new JSONObject();
            status.put("duration", duration != null ? duration : "00:00:00");
            status.put("bytes_in", bytesIn);
            status.put("bytes_out", bytesOut);
            status.put("speed_in", speedIn);
            status.put("speed_out", speedOut);

            localJson = status;

            if (attached && vpnStatusSink != null) {
                vpnStatusSink.success(localJson.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating status: " + e.getMessage());
        }
    }

    private void updateVPNStatus() {
        if (attached && vpnStatusSink != null && localJson != null) {
            vpnStatusSink.success(localJson.toString());
        }
    }

    /**
     * Handler() binds to the main looper here, so 100 ms after resume the stage and then the
     * cached status are re-sent on the UI thread.
     */
    @Override
    protected void onResume() {
        super.onResume();
        new Handler().postDelayed(() -> {
            updateVPNStages();
            updateVPNStatus();
        }, 100);
    }

    /**
     * True when the active network is connected or still connecting; no active network gives false
     * and blocks both engines' starts.
     */
    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * OpenVPN refusal is reported as DISCONNECTED plus a denied error; WireGuard refusal only
     * errors the parked Dart call and emits no stage. Every request code still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VPN_REQUEST_ID) {
            if (resultCode == RESULT_OK) {
                startVPN();
            } else {
                setStage("DISCONNECTED");
                sendVpnError("denied", "\u0627\u062c\u0627\u0632\u0647\u0654 \u0628\u0631\u0642\u0631\u0627\u0631\u06cc \u0627\u062a\u0635\u0627\u0644 \u062f\u0627\u062f\u0647 \u0646\u0634\u062f");
            }
        } else if (requestCode == WG_REQUEST_ID) {
            // Consent for WireGuard. The params were parked by startWireGuard; pick
            // them up once and clear, then either proceed or report the refusal.
            WireGuardManager.Params params = pendingWgParams;
            MethodChannel.Result result = pendingWgResult;
            pendingWgParams = null;
            pendingWgResult = null;

            // If nothing was parked, the consent result is ignored and no Dart call is answered.
            if (params != null && result != null) {
                if (resultCode == RESULT_OK) {
                    launchWireGuard(params, result);
                } else {
                    result.error("denied", "\u0627\u062c\u0627\u0632\u0647\u0654 \u0628\u0631\u0642\u0631\u0627\u0631\u06cc \u0627\u062a\u0635\u0627\u0644 \u062f\u0627\u062f\u0647 \u0646\u0634\u062f", null);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order is network check, prepare stage, config parse, profile defaults, then consent, so a
     * bad config fails without showing the system dialog. Each failure emits DISCONNECTED plus an
     * error code and returns.
     */
    private void prepareVPN() {
        if (!isConnected()) {
            setStage("DISCONNECTED");
            sendVpnError("nonetwork", "\u0627\u062a\u0635\u0627\u0644 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u06cc\u0633\u062a");
            return;
        }

        // "prepare" maps to connecting, so the UI shows progress while the file is parsed.
        setStage("prepare");

        try {
            String configStr = readFileContent(config);

            ConfigParser configParser = new ConfigParser();
            configParser.parseConfig(new StringReader(configStr));

            vpnProfile = configParser.convertProfile();

            // startVPN sets most of these fields again after checkProfile, so a change to a
            // default has to be made in both places.
            vpnProfile.mAuthenticationType = VpnProfile.TYPE_USERPASS;
            // Remote CN checking is enabled only when the config supplied a non-empty CN.
            vpnProfile.mCheckRemoteCN = vpnProfile.mRemoteCN != null && !vpnProfile.mRemoteCN.isEmpty();
            vpnProfile.mExpectTLSCert = true;
            vpnProfile.mAllowLocalLAN = true;
            vpnProfile.mPersistTun = true;
            vpnProfile.mUseDefaultRoute = true;
            vpnProfile.mUsePull = true;
            vpnProfile.mUseFloat = true;
            vpnProfile.mUseRandomHostname = true;

            // Logs the first connection's server and port from the parsed config.
            Log.d(TAG, "Remote: " + vpnProfile.mConnections[0].mServerName + ":" + vpnProfile.mConnections[0].mServerPort);
        } catch (IOException | ConfigParser.ConfigParseError e) {
            Log.e(TAG, "\u062e\u0637\u0627 \u062f\u0631 \u067e\u0627\u0631\u0633 \u06a9\u0631\u062f\u0646 \u06a9\u0627\u0646\u0641\u06cc\u06af: " + e.getMessage());
            setStage("DISCONNECTED");
            sendVpnError("config_invalid", "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0627\u062a\u0635\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a\u200c\u0634\u062f\u0647 \u0627\u0632 \u0633\u0631\u0648\u0631 \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a");
            return;
        }

        // VpnService.prepare returns null when consent is already granted, so the profile starts
        // at once; otherwise the dialog's answer arrives in onActivityResult under VPN_REQUEST_ID.
        Intent vpnIntent = VpnService.prepare(this);
        if (vpnIntent != null) {
            startActivityForResult(vpnIntent, VPN_REQUEST_ID);
        } else {
            startVPN();
        }
    }

    /**
     * Sizes a buffer from the file length, fills it with one read, and decodes it with the
     * platform default charset. Any failure, including a missing file, is logged and rethrown as
     * IOException for prepareVPN to report as config_invalid.
     */
    private String readFileContent(String filePath) throws IOException {
        try {
            File file = new File(filePath);
            byte[] buffer = new byte[(int) file.length()];
            FileInputStream fis = new FileInputStream(file);
            fis.read(buffer);
            fis.close();
            return new String(buffer);
        } catch (Exception e) {
            Log.e(TAG, "Error reading config file: " + e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Stops WireGuard first, shows connecting, validates the profile, applies the start arguments
     * and tunnel defaults, records the replay window, then launches OpenVPN. A failed profile
     * check is thrown as RemoteException so it takes the same DISCONNECTED and config_invalid path
     * as a launch failure.
     */
    private void startVPN() {
        try {
            // Only one tunnel engine runs at a time.
            if (wireGuardRunning()) {
                WireGuardManager.get(this).disconnect();
            }

            setStage(VPN_CONNECTING);

            // checkProfile returns a string resource ID; anything other than the no-error ID is
            // turned into its message and thrown.
            if (vpnProfile.checkProfile(this) != R.string.no_error_found) {
                Log.e(TAG, "Profile check error: " + getString(vpnProfile.checkProfile(this)));
                throw new RemoteException(getString(vpnProfile.checkProfile(this)));
            }

            vpnProfile.mName = name;
            vpnProfile.mProfileCreator = getPackageName();

            vpnProfile.mUsername = username;
            vpnProfile.mPassword = password;

            // The DNS override is applied only when both servers are present, replacing any DNS
            // the server would push.
            if (dns1 != null && dns2 != null) {
                vpnProfile.mDNS1 = dns1;
                vpnProfile.mDNS2 = dns2;
                vpnProfile.mOverrideDNS = true;
            }

            vpnProfile.mAuthenticationType = VpnProfile.TYPE_USERPASS;
            vpnProfile.mUsePull = true;
            vpnProfile.mUseDefaultRoute = true;
            vpnProfile.mUseTLSAuth = false;
            vpnProfile.mCheckRemoteCN = vpnProfile.mRemoteCN != null && !vpnProfile.mRemoteCN.isEmpty();
            vpnProfile.mExpectTLSCert = true;
            vpnProfile.mAllowLocalLAN = true;
            vpnProfile.mPersistTun = true;
            // Clearing custom routes leaves only the default route and pushed routes for both IPv4
            // and IPv6.
            vpnProfile.mCustomRoutes = "";
            vpnProfile.mCustomRoutesv6 = "";
            vpnProfile.mUseFloat = true;
            vpnProfile.mUseRandomHostname = true;

            // Must run before setTemporaryProfile so the registered profile already carries the
            // per-app filter.
            applySplitMode(vpnProfile);

            // The profile is registered with ProfileManager before the launch that uses it.
            ProfileManager.setTemporaryProfile(this, vpnProfile);

            // A new start clears any pending stop and opens the replay window.
            openVpnStopPending = false;
            // elapsedRealtime is monotonic, so a wall-clock change cannot shorten or stretch the 5
            // s window.
            openVpnStartAt = SystemClock.elapsedRealtime();

            VPNLaunchHelper.startOpenVpn(vpnProfile, this);

        } catch (RemoteException e) {
            setStage("DISCONNECTED");
            sendVpnError("config_invalid", "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0627\u062a\u0635\u0627\u0644 \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a");
            Log.e(TAG, "\u062e\u0637\u0627 \u062f\u0631 \u0631\u0627\u0647\u200c\u0627\u0646\u062f\u0627\u0632\u06cc \u0627\u062a\u0635\u0627\u0644: " + e.getMessage());
        }
    }

    /**
     * Read the per-app split arguments from the activate call. `split_mode` is one
     * of "none" / "allowed" / "disallowed"; `apps` is the package list. A missing
     * mode becomes "none".
     */
    private void readSplitArguments(MethodCall call) {
        String mode = call.argument("split_mode");
        List<String> apps = call.argument("apps");
        // Any other mode string is stored unchanged, and applySplitMode then treats it like
        // "none".
        splitMode = mode != null ? mode : "none";
        // Drop packages that aren't installed on this device.
        splitApps = installedOnly(apps);
    }

    /**
     * Keep only the packages that can actually be resolved on this device
     * (via {@link PackageManager#getApplicationInfo}).
     */
    private ArrayList<String> installedOnly(List<String> packages) {
        // A null list gives an empty one; order is kept and duplicates are not removed.
        ArrayList<String> valid = new ArrayList<>();
        if (packages == null) {
            return valid;
        }
        PackageManager pm = getPackageManager();
        for (String pkg : packages) {
            try {
                pm.getApplicationInfo(pkg, 0);
                valid.add(pkg);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "skipping uninstalled app " + pkg);
            }
        }
        return valid;
    }

    /** The split-tunnel modes that restrict the app set. */
    private static final String SPLIT_MODE_ALLOWED = "allowed";
    private static final String SPLIT_MODE_DISALLOWED = "disallowed";

    /**
     * Apply the chosen split-tunnel mode onto the profile's app filter.
     *
     * `allowed` routes ONLY the chosen apps through the tunnel. `disallowed`
     * excludes the chosen apps while routing the rest through the tunnel. Anything
     * else (and an empty `allowed` list) leaves an empty disallowed set, so every
     * app uses the tunnel.
     */
    private void applySplitMode(VpnProfile profile) {
        // Starts from an empty set flagged as disallowed, meaning no app is excluded. For example,
        // allowed with [a, b] gives {a, b} with the flag false, so only a and b use the tunnel;
        // disallowed with [c] gives {c} with the flag true, so c bypasses it.
        profile.mAllowedAppsVpn = new HashSet<>();
        profile.mAllowedAppsVpnAreDisallowed = true;

        // An allowed list that ended up empty, for example after installedOnly dropped every
        // package, falls back to tunnelling all apps rather than none.
        if (SPLIT_MODE_ALLOWED.equals(splitMode) && !splitApps.isEmpty()) {
            profile.mAllowedAppsVpn.addAll(splitApps);
            profile.mAllowedAppsVpnAreDisallowed = false;
        } else if (SPLIT_MODE_DISALLOWED.equals(splitMode)) {
            profile.mAllowedAppsVpn.addAll(splitApps);
        }
    }

    /**
     * Whether an app is a game: by its declared category, the legacy game flag,
     * or common game markers in the package name.
     */
    private static boolean isGame(ApplicationInfo info) {
        // Checks run in order, and the first match wins. The category field is read only on API 26
        // and later, because it exists only there.
        if (info == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && info.category == ApplicationInfo.CATEGORY_GAME) {
            return true;
        }
        if ((info.flags & ApplicationInfo.FLAG_IS_GAME) != 0) {
            return true;
        }
        // The package name is lower-cased first, so "com.x.Game" ends with ".game" and counts,
        // while "com.x.gamestudio" matches no marker and does not.
        String pkg = info.packageName == null ? "" : info.packageName.toLowerCase();
        return pkg.contains(".game.") || pkg.endsWith(".game")
                || pkg.contains(".games.");
    }

    /**
     * Enumerate user-launchable apps for the per-app picker. Runs off the main
     * thread (icons are rendered and compressed), then replies on it. Our own
     * package is excluded, and each entry carries the package, label, PNG icon
     * bytes, and whether it is a game.
     */
    private void listInstalledApps(MethodChannel.Result result) {
        // If the query or any entry throws, the apps collected so far are still returned. The
        // reply is reposted to the UI thread because Flutter results are answered there.
        new Thread(() -> {
            List<Map<String, Object>> apps = new ArrayList<>();
            try {
                PackageManager pm = getPackageManager();
                Intent launcher = new Intent(Intent.ACTION_MAIN);
                launcher.addCategory(Intent.CATEGORY_LAUNCHER);

                Set<String> seen = new HashSet<>();
                for (ResolveInfo ri
                        : pm.queryIntentActivities(launcher, 0)) {
                    String pkg = ri.activityInfo.packageName;
                    // Skips this app and any package already added, so a package with several
                    // launcher activities appears once, with the first activity's label and icon.
                    if (pkg.equals(getPackageName()) || !seen.add(pkg)) {
                        continue;
                    }
                    Map<String, Object> app = new HashMap<>();
                    app.put("package", pkg);
                    app.put("label", String.valueOf(ri.loadLabel(pm)));
                    // The icon may be null when it cannot be drawn; Dart receives null for that
                    // entry.
                    app.put("icon", iconBytes(ri.loadIcon(pm)));
                    app.put("game", isGame(ri.activityInfo.applicationInfo));
                    apps.add(app);
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not list apps: " + e.getMessage());
            }
            runOnUiThread(() -> result.success(apps));
        }).start();
    }

    /** Render a drawable to a small PNG, or null if it can't be drawn. */
    private static byte[] iconBytes(Drawable drawable) {
        // Every icon is drawn stretched into a fixed 96×96 ARGB bitmap, compressed to PNG, and the
        // bitmap is recycled once the bytes are taken. The quality argument has no effect for PNG,
        // which is lossless. Any exception, including a null drawable, yields null.
        try {
            int size = 96;
            Bitmap bitmap = Bitmap.createBitmap(
                    size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, size, size);
            drawable.draw(canvas);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            bitmap.recycle();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The WireGuard branch only disconnects and leaves the stage to arrive through onStage. The
     * OpenVPN branch sets the stop-pending flag before stopping, so states broadcast during
     * shutdown are already filtered, then clears the profile and emits DISCONNECTED. Any exception
     * is replied as STOP_ERROR.
     */
    private void stopTunnel(MethodChannel.Result result) {
        try {
            if (wireGuardRunning()) {
                WireGuardManager.get(this).disconnect();
            } else {
                // Mark the stop as pending and close the replay window.
                openVpnStopPending = true;
                openVpnStartAt = 0;

                stopOpenVpnProcess();

                // Clear the connected profile.
                ProfileManager.setConntectedVpnProfileDisconnected(this);
                // Dropping the profile means a later startVPN needs a fresh prepareVPN.
                vpnProfile = null;

                // Besides the stage event, this cancels the status notification and stops the
                // console proxy.
                setStage("DISCONNECTED");
            }

            // Cleared for both engines so refresh_status cannot replay the ended session's
            // traffic.
            localJson = null;

            result.success(true);
        } catch (Exception e) {
            Log.e(TAG, "Error stopping tunnel: " + e.getMessage());
            result.error("STOP_ERROR", e.getMessage(), null);
        }
    }

    /** Stops the OpenVPN process; false if there was none to stop. */
    private boolean stopOpenVpnProcess() {
        try {
            OpenVPNThread.stop();
            return true;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Apply an OpenVPN lifecycle state. Within 5s of a start, replayed states
     * other than VPN_GENERATE_CONFIG are ignored. While a manual stop is pending,
     * only disconnected states get through; a tunnel that still reports a running
     * state is stopped again.
     */
    private void onOpenVpnState(String state) {
        if (state == null) {
            // A missing state is treated as DISCONNECTED, so processRunning and setStage never see
            // null.
            state = "DISCONNECTED";
        }

        if (openVpnStartAt != 0) {
            boolean settle = "VPN_GENERATE_CONFIG".equalsIgnoreCase(state);
            boolean windowOpen = SystemClock.elapsedRealtime() - openVpnStartAt < 5000;
            if (!settle && windowOpen) {
                Log.d(TAG, "Earlier state replayed: " + state);
                return;
            }
            // Once anything gets through, the window is closed for good until the next startVPN.
            openVpnStartAt = 0;
        }

        if (openVpnStopPending && !VPN_DISCONNECTED.equals(toFlutterStage(state))) {
            // A stopped tunnel must not come back; if it reports a running state,
            // stop the process again.
            if (processRunning(state)) {
                Log.d(TAG, "Stopped tunnel came up anyway (" + state + "); stopping it");
                stopOpenVpnProcess();
            }
            return;
        }

        setStage(state);
    }

    /** True for states that mean the tunnel was running or starting. */
    private static boolean processRunning(String state) {
        switch (state.toUpperCase()) {
            case "CONNECTED":
            case "RECONNECTING":
            case "CONNECTING":
            case "GET_CONFIG":
            case "ASSIGN_IP":
            case "AUTH_PENDING":
            case "TCP_CONNECT":
            case "AUTH":
            case "WAIT":
            case "ADD_ROUTES":
            case "RESOLVE":
            case "CONNECTRETRY":
                return true;
            default:
                return false;
        }
    }

    /**
     * Emits two values per call: the mapped stage on the stage stream and the raw upper-cased
     * state on the detail stream. For example, "auth_failed" maps to disconnected: the status
     * notification is cancelled, the proxy stopped, an auth_failed error sent, then "disconnected"
     * and "AUTH_FAILED" are emitted.
     */
    private void setStage(String state) {
        if (state == null) state = "DISCONNECTED";
        Log.d(TAG, "Stage: " + state);
        String stage = toFlutterStage(state);

        if (VPN_CONNECTED.equals(stage)) {
            // name is the country argument for OpenVPN or params.name for WireGuard; when it is
            // non-empty it is formatted into the connected message.
            String message = (name != null && !name.isEmpty())
                    ? String.format("\u0627\u0644\u06cc\u062a \u067e\u06cc\u0646\u06af \u0645\u062a\u0635\u0644 \u0627\u0633\u062a (%s)", name)
                    : "\u0627\u0644\u06cc\u062a \u067e\u06cc\u0646\u06af \u0645\u062a\u0635\u0644 \u0627\u0633\u062a";
            showVpnNotification(message);
        } else if (VPN_DISCONNECTED.equals(stage)) {
            stopVpnNotification();
            // The console proxy is stopped along with the tunnel.
            ConsoleProxy.get().stop();
            // A credential failure gets its own error.
            if ("AUTH_FAILED".equalsIgnoreCase(state)) {
                sendVpnError("auth_failed", "\u0648\u0631\u0648\u062f \u0628\u0647 \u0633\u0631\u0648\u0631 \u067e\u0630\u06cc\u0631\u0641\u062a\u0647 \u0646\u0634\u062f");
            }
        }

        if (vpnStageSink != null && attached) {
            vpnStageSink.success(stage);
        }

        if (vpnDetailSink != null && attached) {
            vpnDetailSink.success(state.toUpperCase());
        }
    }

    /**
     * Case-insensitive, and null gives disconnected. Any state not listed, including error states,
     * maps to disconnected, so a new engine state must be added here to show as connecting.
     */
    private static String toFlutterStage(String state) {
        if (state == null) return VPN_DISCONNECTED;
        switch (state.toUpperCase()) {
            case "CONNECTED":
                return VPN_CONNECTED;
            case "SCREENOFF":
            case "RECONNECTING":
            case "CONNECTING":
            case "VPN_GENERATE_CONFIG":
            case "NONETWORK":
            case "PREPARE":
            case "USER_VPN_PERMISSION":
            case "GET_CONFIG":
            case "ASSIGN_IP":
            case "AUTH_PENDING":
            case "TCP_CONNECT":
            case "AUTH":
            case "WAIT":
            case "ADD_ROUTES":
            case "RESOLVE":
            case "CONNECTRETRY":
                return VPN_CONNECTING;
            default:
                return VPN_DISCONNECTED;
        }
    }

    /**
     * The stream payload is the code and message joined by "|". The notification is shown even
     * when no Dart listener exists or the window is detached.
     */
    private void sendVpnError(String code, String message) {
        Log.d(TAG, "Tunnel error: " + code);
        if (vpnErrorSink != null && attached) {
            vpnErrorSink.success(code + "|" + message);
        }
        showErrorNotification(message);
    }

    /**
     * Request code 1 keeps this PendingIntent separate from the status notification's code 0; with
     * FLAG_UPDATE_CURRENT an equal intent and code would share one. FLAG_IMMUTABLE is required for
     * PendingIntents on API 31 and later. The fixed ERROR_NOTIFICATION_ID makes each new error
     * replace the previous one.
     */
    private void showErrorNotification(String message) {
        if (notificationManager == null) {
            createErrorNotificationChannel();
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ERROR_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0627\u062a\u0635\u0627\u0644 \u0627\u0644\u06cc\u062a\u200c\u067e\u06cc\u0646\u06af")
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentIntent(pendingIntent)
                .setColor(0xFFEF4444)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_ERROR);

        try {
            if (notificationManager != null) {
                notificationManager.notify(ERROR_NOTIFICATION_ID, builder.build());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error showing error notification: " + e.getMessage());
        }
    }

    /**
     * Reuses NOTIFICATION_ID, so calling this again updates the existing entry in place. Opening
     * it brings the existing activity to the top instead of starting a new one.
     */
    private void showVpnNotification(String message) {
        if (notificationManager == null) {
            createNotificationChannel();
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("WelnoRix")
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setColor(0xFF10B981)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                // Silent, ongoing status entry.
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

        try {
            if (notificationManager != null) {
                Notification notification = builder.build();
                // The ongoing and no-clear flags are added to the built notification so the entry
                // stays until stopVpnNotification cancels it.
                notification.flags |= Notification.FLAG_ONGOING_EVENT
                        | Notification.FLAG_NO_CLEAR;
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error showing notification: " + e.getMessage());
        }
    }

    private void stopVpnNotification() {
        try {
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error cancelling notification: " + e.getMessage());
        }
    }

    /**
     * On API 26 and later, importance, sound, lights and vibration are fixed once a channel ID
     * exists on the device, so later changes to these settings do not reach installs that already
     * created it. Below API 26 there are no channels and only the manager is fetched.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance, but silenced: no sound, lights or vibration.
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "WelnoRix",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("\u0646\u0645\u0627\u06cc\u0634 \u0648\u0636\u0639\u06cc\u062a \u0627\u062a\u0635\u0627\u0644 \u0627\u0644\u06cc\u062a \u067e\u06cc\u0646\u06af");
            // No dot on the app icon for a permanent status entry.
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.setLightColor(0xFF10B981);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setBypassDnd(true);

            notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        } else {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * Unlike the status channel, this one vibrates and badges. It assigns notificationManager only
     * when that is still null, so it never replaces the manager set by createNotificationChannel.
     */
    private void createErrorNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    ERROR_CHANNEL_ID,
                    "\u062e\u0637\u0627\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("\u0627\u0637\u0644\u0627\u0639\u200c\u0631\u0633\u0627\u0646\u06cc \u0645\u0634\u06a9\u0644\u0627\u062a \u0627\u062a\u0635\u0627\u0644 (\u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0647 \u0633\u0631\u0648\u0631\u060c \u0646\u0628\u0648\u062f \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0648 ...)");
            channel.setShowBadge(true);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
            if (notificationManager == null) {
                notificationManager = manager;
            }
        } else if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    // ---- WireGuard ---------------------------------------------------------

    /** Whether WireGuard is currently managing the tunnel. */
    private boolean wireGuardRunning() {
        return WireGuardManager.get(this).isRunning();
    }

    /**
     * Return this device's WireGuard public key; `rotate` asks for a new one.
     */
    private void wireGuardPublicKey(MethodCall call, MethodChannel.Result result) {
        try {
            Boolean rotate = call.argument("rotate");
            // Rotate only on an explicit true.
            result.success(WireGuardManager.get(this)
                    .publicKey(Boolean.TRUE.equals(rotate)));
        } catch (Exception e) {
            result.error("wg_failed", e.getMessage(), null);
        }
    }

    /**
     * Unlike the OpenVPN start, a missing network or incomplete parameters are replied as errors
     * on the call itself and emit no stage event. Address, peer public key, endpoint IP and a
     * non-empty port list are required; name, dns, allowed IPs and split mode may be null.
     */
    private void startWireGuard(MethodCall call, MethodChannel.Result result) {
        if (!isConnected()) {
            result.error("nonetwork", "\u0627\u062a\u0635\u0627\u0644 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u06cc\u0633\u062a", null);
            return;
        }

        WireGuardManager.Params params = new WireGuardManager.Params();
        params.name = call.argument("name");
        params.address = call.argument("address");
        params.dns = call.argument("dns");
        Integer mtu = call.argument("mtu");
        Integer keepalive = call.argument("keepalive");
        // A missing mtu or keepalive is passed to WireGuardManager as 0.
        params.mtu = mtu != null ? mtu : 0;
        params.keepalive = keepalive != null ? keepalive : 0;
        params.allowedIps = call.argument("allowed_ips");
        params.peerPublicKey = call.argument("peer_public_key");
        params.endpointIp = call.argument("endpoint_ip");
        params.ports = call.argument("ports");
        params.splitMode = call.argument("split_mode");
        // Drop uninstalled packages here too.
        params.apps = installedOnly(call.argument("apps"));

        if (params.address == null || params.peerPublicKey == null
                || params.endpointIp == null || params.ports == null
                || params.ports.isEmpty()) {
            result.error("wg_failed", "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a WireGuard \u0646\u0627\u0642\u0635 \u0627\u0633\u062a", null);
            return;
        }

        // WireGuard needs VpnService consent just like OpenVPN. Ask first and
        // finish the connect in onActivityResult.
        Intent vpnIntent = VpnService.prepare(this);
        // When consent is needed, the params and result are parked and the call stays unanswered
        // until onActivityResult resumes it under WG_REQUEST_ID.
        if (vpnIntent != null) {
            pendingWgParams = params;
            pendingWgResult = result;
            startActivityForResult(vpnIntent, WG_REQUEST_ID);
        } else {
            launchWireGuard(params, result);
        }
    }

    /** Start WireGuard once consent is in place; the reply is async. */
    private void launchWireGuard(WireGuardManager.Params params, MethodChannel.Result result) {
        // Stop any OpenVPN session first; only one engine holds the tunnel.
        try { OpenVPNThread.stop(); } catch (Exception ignored) {}

        // Stored so setStage's connected notification names this WireGuard session.
        name = params.name;
        localJson = null;  // no stale traffic status for this session

        WireGuardManager.get(this).connect(params, new WireGuardManager.StartCallback() {
            @Override
            public void onConnected(int portUsed) {
                runOnUiThread(() -> result.success(portUsed));
            }

            @Override
            public void onFailed(String code, String detail) {
                runOnUiThread(() -> result.error(code, detail, null));
            }
        });
    }
}
