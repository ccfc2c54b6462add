package com.welnorix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start: plays the Dart side and the rest of the phone against the real
 * MainActivity under Robolectric. Not a test; the README's start command runs it
 * on a file of calls ({@code -Dcalls=FILE}), one a line:
 * {@code <method> <JSON arguments, or nothing>}, or one of the phone's own lines
 * {@code deny}, {@code wait <seconds>}, {@code install <package> <label> [game]}.
 * The tests drive the app through it too, and read what it printed from {@link #log}.
 */
@RunWith(RobolectricTestRunner.class)
public class DartConsole {
    /**
     * A call that never replies delays the next line by this much and no more.
     */
    private static final long REPLY_TIMEOUT_MS = 15_000;

    /** Every line printed, in order. */
    final List<String> log = new ArrayList<>();
    /** The last success value replied. */
    Object reply;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    private MethodChannel.MethodCallHandler control;
    boolean echo;
    private boolean denyNext;
    private boolean replied;
    private final Map<Integer, Notification> shown = new HashMap<>();

    @Test
    public void run() throws Exception {
        // Only the file run prints to stdout; tests read log instead.
        echo = true;
        open();
        // The file's path comes from the calls system property; each line goes through line().
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line(line);
        }
    }

    /** Starts MainActivity and listens on its event channels as the Dart side does. */
    void open() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Each event is printed with its channel name in front, which is what tests match, e.g.
        // "vpnStage: connected".
        for (String channel : List.of("vpnStage", "vpnStatus", "vpnError", "vpnDetail")) {
            ((EventChannel.StreamHandler) messenger.getMessageHandler(channel))
                    .onListen(null, event -> print(channel + ": " + show(event)));
        }
        control = (MethodChannel.MethodCallHandler) messenger.getMessageHandler("vpnControl");
        // One idle pass with no sleep, running only tasks that are already due.
        pump(0);
    }

    /** Runs one line of calls. */
    void line(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        print("> " + line);
        // Limited to two parts, so JSON arguments containing spaces stay whole.
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].equals("deny")) {
            denyNext = true;
        } else if (words[0].equals("wait")) {
            // Seconds may be fractional: "wait 3.5" pumps for 3500 ms.
            pump((long) (Double.parseDouble(rest) * 1000));
        } else if (words[0].equals("install")) {
            install(rest.split("\\s+"));
        } else {
            send(words[0], rest);
            pumpUntilReply();
        }
    }

    /** Sends one call on vpnControl, its arguments as JSON (or empty), without running the looper. */
    void send(String method, String json) throws Exception {
        // Reset before the call, so a reply from the previous call does not end the wait.
        replied = false;
        Object arguments = json.isEmpty() ? null : fromJson(new JSONTokener(json).nextValue());
        // Called directly on the test thread. A reply may only arrive later from the looper, which
        // is why pumpUntilReply() follows.
        control.onMethodCall(new MethodCall(method, arguments), new Reply());
    }

    /** Whether a line printed so far starts with {@code prefix}. */
    boolean logged(String prefix) {
        return log.stream().anyMatch(line -> line.startsWith(prefix));
    }

    private void print(String line) {
        log.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    /** Prints the reply to one call as the Dart side receives it. */
    private final class Reply implements MethodChannel.Result {
        @Override
        public void success(Object result) {
            replied = true;
            reply = result;
            print("reply: " + show(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            replied = true;
            print("error: " + errorCode + ", " + errorMessage + ", " + errorDetails);
        }

        @Override
        public void notImplemented() {
            replied = true;
            print("not implemented");
        }
    }

    private void pumpUntilReply() throws InterruptedException {
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        while (!replied && System.currentTimeMillis() < deadline) {
            pump(100);
        }
        // One more pass after the reply, so events posted along with it are printed too.
        pump(0);
    }

    /** Keeps the main looper running for about {@code millis} of real and system time. */
    void pump(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // Each round advances the looper clock by up to 100 ms and sleeps 100 ms of real time,
            // so both clocks move together. Other threads, such as the proxy's, get real time.
            // pump(0) idles for zero and makes exactly one pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis)));
            playPhone();
            if (millis > 0) {
                Thread.sleep(100);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Answers VPN consent, and prints started activities and posted or cancelled notifications. */
    private void playPhone() {
        ShadowActivity phone = shadowOf(activity);
        for (Intent started = phone.getNextStartedActivity(); started != null;
                started = phone.getNextStartedActivity()) {
            // startActivity is recorded here too, with request code -1; only consent asks for a result.
            ShadowActivity.IntentForResult forResult = phone.getNextStartedActivityForResult();
            if (forResult != null && forResult.requestCode >= 0) {
                int answer = denyNext ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
                print("phone: VPN consent " + (denyNext ? "refused" : "given"));
                if (!denyNext) {
                    // With a null prepare result, later starts find consent already given and do
                    // not ask again.
                    ShadowVpnService.setPrepareResult(null);
                }
                // A deny applies to one consent request only.
                denyNext = false;
                phone.receiveResult(started, answer, null);
            } else {
                print("phone: activity started: " + started);
            }
        }

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Map<Integer, Notification> now = new HashMap<>();
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            now.put(posted.getId(), notification);
            // Compared by reference: a repost with a new Notification object is printed again even
            // when its text is unchanged.
            if (shown.get(posted.getId()) != notification) {
                print("notification " + posted.getId() + ": "
                        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        for (Integer id : shown.keySet()) {
            if (!now.containsKey(id)) {
                print("notification " + id + " cancelled");
            }
        }
        // Replaced by the current set, so each cancellation is printed once.
        shown.clear();
        shown.putAll(now);
    }

    /** Installs a launchable app: {@code <package> <label> [game]}. */
    void install(String[] words) {
        PackageInfo info = new PackageInfo();
        info.packageName = words[0];
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = words[0];
        info.applicationInfo.nonLocalizedLabel = words[1];
        // Only a third word "game" sets the category; otherwise the app has none.
        if (words.length > 2 && words[2].equals("game")) {
            info.applicationInfo.category = ApplicationInfo.CATEGORY_GAME;
        }
        shadowOf(activity.getPackageManager()).installPackage(info);
        // The main activity and its launcher filter make the package appear as launchable.
        ComponentName main = new ComponentName(words[0], words[0] + ".MainActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        print("phone: installed " + words[0]);
    }

    /** JSON as Flutter's codec hands it over: Map, List, Integer for whole numbers. */
    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // JSON null becomes Java null; numbers and strings pass through as the tokener parsed
        // them.
        return json == JSONObject.NULL ? null : json;
    }

    /** A value as printed; icon bytes as their size and PNG signature check. */
    private static String show(Object value) {
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            // Checks bytes 1 to 3 of the PNG signature; byte 0 is not looked at.
            boolean png = bytes.length > 4 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
            return "<" + (png ? "PNG, " : "") + bytes.length + " bytes>";
        }
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // length() > 1 means an entry already follows "{", so every entry but the first
                // gets ", " before it.
                out.append(out.length() > 1 ? ", " : "").append(entry.getKey()).append('=').append(show(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? ", " : "").append(show(item));
            }
            return out.append(']').toString();
        }
        return String.valueOf(value);
    }
}
