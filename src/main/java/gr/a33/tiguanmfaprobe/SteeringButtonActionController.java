/*
 * Turns steering-wheel key events from the CAN bus into requests to open the factory camera, and
 * learns which key acts as VIEW. onCanbusKeyEvent sorts each key-down. Prev, next and volume keys
 * are dropped. The stored learned key launches at once. Keys 6, 13 and 2 schedule a check that
 * reads the foreground activity through dumpsys and, if a phone or Bluetooth package is on top,
 * saves that key and launches. Delayed work is posted on the main-looper handler and then run on
 * one background thread. Every step re-checks parked, context and AccPowerGuard, and every
 * decision is written to ProbeStore.
 */
package gr.a33.tiguanmfaprobe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class SteeringButtonActionController {
    private static final SteeringButtonActionController INSTANCE = new SteeringButtonActionController();
    /**
     * A launch that starts less than 1200 ms after the previous launch attempt is logged as
     * skipped instead of sent.
     */
    private static final long DEBOUNCE_MS = 1200L;
    /**
     * Time between a candidate key-down and the foreground check that decides whether the key is
     * learned.
     */
    private static final long LEARN_DELAY_MS = 550L;

    // Steering keys that never act as VIEW: previous, next and volume.
    private static final int KEY_PREV = 3;
    private static final int KEY_NEXT = 4;
    private static final int KEY_VOL_UP_OR_DOWN_A = 7;
    private static final int KEY_VOL_UP_OR_DOWN_B = 8;

    // Keys that may be learned as VIEW when they bring the phone tab to the foreground.
    private static final int[] VIEW_LEARNING_CANDIDATES = new int[] {6, 13, 2};

    /**
     * remoteCmdAll binds each of these services in array order; each entry pairs a package with
     * the service class inside it.
     */
    private static final Target[] REMOTE_TARGETS = {new Target("com.car.service", "app.RemoteService"),
            new Target("com.car.service.platform", "app.RemoteService"),
            new Target("com.car.canbus", "com.car.canbus.RemoteService"),
            new Target("com.car.uiservice", "app.RemoteService")};
    /**
     * Each package's APK is searched separately for the static ApiMain class, so one missing
     * package does not stop the others.
     */
    private static final String[] API_PACKAGES = {"com.car.service", "com.car.service.platform", "com.car.canbus",
            "com.car.music"};

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs every learn check and camera launch, one at a time, in the order the
     * handler hands them over.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile Context context;
    /**
     * -1 means nothing is learned yet; onCanbusKeyEvent rejects key numbers below 0, so -1 never
     * matches a real key.
     */
    private int learnedViewKey = -1;
    /**
     * Starts true, so events that arrive before init are ignored.
     */
    private volatile boolean parked = true;
    /**
     * Starts at 0, so the first launch always passes the debounce check; it is read and written
     * only on the executor thread.
     */
    private long lastViewLaunchMs;

    private SteeringButtonActionController() {}

    static SteeringButtonActionController get() {
        return INSTANCE;
    }

    /**
     * Keeps the application context rather than the caller's, clears parked and reloads the
     * learned key from prefs before publishing the "initialized" status.
     */
    void init(Context context) {
        this.context = context.getApplicationContext();
        parked = false;
        learnedViewKey = ProbePrefs.steeringViewKey(this.context);
        ProbeStore.get().putSnapshot("steeringButtonAction", status("initialized"));
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending delayed post. Work already handed to
     * the executor still runs, but it stops at its own parked/context check.
     */
    void park() {
        parked = true;
        context = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Only action 0 (key down) counts. Never-view keys are rejected before the learned-key match,
     * so a stored value of 3, 4, 7 or 8 never launches. Example: key 6 down with learnedViewKey -1
     * schedules a learn check; the same event with learnedViewKey 6 launches immediately.
     */
    void onCanbusKeyEvent(JSONObject event) {
        Context app = context;
        if (parked || app == null || event == null || AccPowerGuard.shouldBlockWork(app)) return;
        // Missing fields default to -1, so an event without keyNumber is invalid and one without
        // action counts as not key-down.
        int keyNumber = event.optInt("keyNumber", -1);
        int action = event.optInt("action", -1);
        JSONObject base = baseEvent(event, keyNumber, action);

        if (keyNumber < 0) {
            ProbeUtils.put(base, "decision", "ignored-invalid-key");
            publish("ignored", "invalid key event", base);
            return;
        }
        if (action != 0) {
            ProbeUtils.put(base, "decision", "ignored-not-key-down");
            publish("ignored", "not key down", base);
            return;
        }
        if (isNeverViewKey(keyNumber)) {
            ProbeUtils.put(base, "decision", "ignored-never-view-key");
            publish("ignored", "ignored non-view steering key", base);
            return;
        }
        if (keyNumber == learnedViewKey) {
            ProbeUtils.put(base, "decision", "matched-learned-view-key");
            publish("matched", "learned VIEW key pressed", base);
            // A delay of 0 still goes through the handler and then the executor, so the launch
            // never runs on the caller's thread.
            launchFactoryCamera("learned-view-key-" + keyNumber, 0L);
            return;
        }
        if (isViewLearningCandidate(keyNumber)) {
            ProbeUtils.put(base, "decision", "learn-check-scheduled");
            publish("learn", "checking whether key opens phone tab", base);
            scheduleLearnCheck(app, keyNumber, event);
            return;
        }
        ProbeUtils.put(base, "decision", "ignored-not-candidate");
        publish("ignored", "key is not a VIEW candidate", base);
    }

    private void scheduleLearnCheck(Context app, int keyNumber, JSONObject rawEvent) {
        // The check runs after LEARN_DELAY_MS on the executor. A null context is treated as a sign
        // that park ran, even though the captured app is used for the work itself.
        handler.postDelayed(() -> executor.execute(() -> {
            if (parked || context == null || AccPowerGuard.shouldBlockWork(app)) return;
            // Action is always recorded as 0 because only key-downs reach this point.
            JSONObject base = baseEvent(rawEvent == null ? new JSONObject() : rawEvent, keyNumber, 0);
            String foreground = foregroundSnapshot();
            ProbeUtils.put(base, "foreground", foreground);
            ProbeUtils.put(base, "foregroundPackage", foregroundPackage(foreground));
            // The key is stored in memory and in prefs before the launch, so the next press of the
            // same key takes the matched branch in onCanbusKeyEvent.
            if (isPhoneForeground(foreground)) {
                learnedViewKey = keyNumber;
                ProbePrefs.setSteeringViewKey(app, keyNumber);
                ProbeUtils.put(base, "decision", "learned-view-key");
                publish("learned", "VIEW key learned from phone tab", base);
                launchFactoryCamera("learned-from-phone-tab-key-" + keyNumber, 0L);
            } else {
                ProbeUtils.put(base, "decision", "learn-check-no-phone-tab");
                publish("learn", "candidate did not open phone tab", base);
            }
        }), LEARN_DELAY_MS);
    }

    private void launchFactoryCamera(String reason, long delayMs) {
        handler.postDelayed(() -> executor.execute(() -> launchFactoryCameraNow(reason)), delayMs);
    }

    /**
     * lastViewLaunchMs is set before any attempt is made, so a launch that fails still opens the
     * debounce window. ok is true if either the static call or any remote command returned without
     * throwing.
     */
    private void launchFactoryCameraNow(String reason) {
        Context app = context;
        if (parked || app == null || AccPowerGuard.shouldBlockWork(app)) return;
        long now = System.currentTimeMillis();
        JSONObject event = new JSONObject();
        ProbeUtils.put(event, "reason", reason);
        ProbeUtils.put(event, "ts", ProbeStore.timestamp());
        // Example: a launch at t=10000 means a request at 10900 (900 < 1200) is skipped, while one
        // at 11300 goes ahead.
        if (now - lastViewLaunchMs < DEBOUNCE_MS) {
            ProbeUtils.put(event, "ok", false);
            ProbeUtils.put(event, "skipped", "debounce");
            ProbeStore.get().putSnapshot("lastViewCameraLaunch", event);
            ProbeStore.get().addEvent("steering-button", "camera", "camera launch skipped by debounce", event);
            return;
        }
        lastViewLaunchMs = now;
        boolean ok = false;
        JSONArray attempts = new JSONArray();
        ProbeUtils.put(event, "attempts", attempts);

        // Only the OEM main.openCamera command is sent; AVM state is left untouched.
        ok |= callStaticStringInt(attempts, "com.car.api.ApiMain", "cmd", "main.openCamera", 1);
        // |= does not short-circuit, so the remote commands are sent even when the static call
        // already succeeded.
        ok |= remoteCmdAll(attempts, "main.openCamera", bundleValue(1));
        ProbeUtils.put(event, "ok", ok);
        ProbeUtils.put(event, "note", "Only OEM main.openCamera is used. AVM DisplayMode/AngleMode/activity layout is not changed.");
        ProbeStore.get().putSnapshot("lastViewCameraLaunch", event);
        ProbeStore.get().addEvent("steering-button", "camera", ok ? "factory camera open requested" : "factory camera open failed", event);
    }

    private static boolean isNeverViewKey(int keyNumber) {
        return keyNumber == KEY_PREV
                || keyNumber == KEY_NEXT
                || keyNumber == KEY_VOL_UP_OR_DOWN_A
                || keyNumber == KEY_VOL_UP_OR_DOWN_B;
    }

    private static boolean isViewLearningCandidate(int keyNumber) {
        for (int candidate : VIEW_LEARNING_CANDIDATES) {
            if (candidate == keyNumber) return true;
        }
        return false;
    }

    /**
     * Example: "com.android.phone" contains "phone", so it counts as phone. An empty package
     * matches nothing and returns false.
     */
    private static boolean isPhoneForeground(String foreground) {
        String pkg = foregroundPackage(foreground);
        return "com.car.bt".equals(pkg) || pkg.contains("phone") || pkg.contains("bluetooth");
    }

    /**
     * Tries the activity dump first and falls back to the window-focus dump only when the first
     * output is not usable. Each command is limited to 2500 ms and at most 4 lines.
     */
    private static String foregroundSnapshot() {
        String resumed = ProbeUtils.runCommandTimed(2500L, "sh", "-c",
                "dumpsys activity activities 2>/dev/null | grep -E 'mResumedActivity|topResumedActivity|ResumedActivity' | head -n 4");
        if (hasUsefulForeground(resumed)) return resumed;
        return ProbeUtils.runCommandTimed(2500L, "sh", "-c",
                "dumpsys window displays 2>/dev/null | grep -E 'mFocusedApp|mCurrentFocus|mFocusedWindow' | head -n 4");
    }

    /**
     * Output counts as usable when it has no permission-denial text and, once lines starting with
     * EXIT= or TIMEOUT are removed, some text with a "/" remains, as in a package/class component
     * name.
     */
    private static boolean hasUsefulForeground(String value) {
        if (value == null || value.contains("Permission Denial")) return false;
        String cleaned = value
                .replaceAll("(?m)^EXIT=.*$", "")
                .replaceAll("(?m)^TIMEOUT.*$", "")
                .trim();
        return cleaned.length() > 0 && cleaned.contains("/");
    }

    /**
     * Needles are tried in order, and the first occurrence followed by a "/" that gives a
     * non-empty token wins. Only the ends of the span are trimmed of non-package characters.
     * Example: "ActivityRecord{1a2b u0 com.car.bt/.Main t5}" matches " u0 " and returns
     * "com.car.bt". Returns "" when nothing is found.
     */
    private static String foregroundPackage(String text) {
        if (text == null) return "";
        // Needles are searched in the lower-cased copy, but the package is cut from the original
        // text at the same indices.
        String lower = text.toLowerCase(Locale.US);
        String[] needles = new String[] {" u0 ", " u0a", " ", "{"};
        for (String needle : needles) {
            int idx = lower.indexOf(needle);
            // At least one character must follow the needle for a package to exist after it.
            while (idx >= 0 && idx + needle.length() < text.length()) {
                int start = idx + needle.length();
                int slash = text.indexOf('/', start);
                if (slash > start) {
                    int pkgStart = start;
                    while (pkgStart < slash && !isPackageChar(text.charAt(pkgStart))) pkgStart++;
                    int pkgEnd = slash;
                    while (pkgEnd > pkgStart && !isPackageChar(text.charAt(pkgEnd - 1))) pkgEnd--;
                    if (pkgEnd > pkgStart) return text.substring(pkgStart, pkgEnd);
                }
                // Searching resumes past the current match, so each occurrence is tried once.
                idx = lower.indexOf(needle, idx + needle.length());
            }
        }
        return "";
    }

    private static boolean isPackageChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_';
    }

    /**
     * The learnedViewKey recorded is the value at the moment the event is built, before any
     * learning this event may cause.
     */
    private JSONObject baseEvent(JSONObject raw, int keyNumber, int action) {
        JSONObject out = new JSONObject();
        ProbeUtils.put(out, "trigger", raw);
        ProbeUtils.put(out, "keyNumber", keyNumber);
        ProbeUtils.put(out, "action", action);
        ProbeUtils.put(out, "learnedViewKey", learnedViewKey);
        ProbeUtils.put(out, "capturedAt", ProbeStore.timestamp());
        return out;
    }

    /**
     * ignoredKeys and learningCandidates are fixed text and do not follow the constants above.
     */
    private JSONObject status(String state) {
        JSONObject out = new JSONObject();
        ProbeUtils.put(out, "enabled", true);
        ProbeUtils.put(out, "state", state);
        ProbeUtils.put(out, "learnedViewKey", learnedViewKey);
        ProbeUtils.put(out, "ignoredKeys", "3(prev),4(next),7/8(volume)");
        ProbeUtils.put(out, "learningCandidates", "2,6,13");
        ProbeUtils.put(out, "cameraCommand", "main.openCamera");
        return out;
    }

    /**
     * Overwrites the last-action snapshot and the status snapshot, then appends one event to the
     * log.
     */
    private void publish(String state, String message, JSONObject data) {
        ProbeStore.get().putSnapshot("lastSteeringButtonAction", data);
        ProbeStore.get().putSnapshot("steeringButtonAction", status(state));
        ProbeStore.get().addEvent("steering-button", state, message, data);
    }

    /**
     * For each API package, this loads className from that APK with a new DexClassLoader and
     * invokes the static (String, int) method. Each package adds one attempt entry; a failure
     * records the root-cause message. Returns true if any invocation returned without throwing.
     */
    private boolean callStaticStringInt(JSONArray out, String className, String methodName, String stringValue, int intValue) {
        Context app = context;
        if (parked || app == null || AccPowerGuard.shouldBlockWork(app)) return false;
        boolean anyOk = false;
        for (String packageName : API_PACKAGES) {
            JSONObject item = new JSONObject();
            ProbeUtils.put(item, "type", "static-api");
            ProbeUtils.put(item, "package", packageName);
            ProbeUtils.put(item, "class", className);
            ProbeUtils.put(item, "method", methodName);
            ProbeUtils.put(item, "arg0", stringValue);
            ProbeUtils.put(item, "arg1", intValue);
            try {
                Class<?> cls = loadClass(packageName, className, "steering-api-" + packageName);
                Method method = cls.getMethod(methodName, String.class, int.class);
                method.invoke(null, stringValue, intValue);
                ProbeUtils.put(item, "ok", true);
                anyOk = true;
            } catch (Throwable t) {
                ProbeUtils.put(item, "error", rootMessage(t));
            }
            out.put(item);
        }
        return anyOk;
    }

    private boolean remoteCmdAll(JSONArray out, String command, Bundle bundle) {
        boolean anyOk = false;
        // Every target is tried even after one succeeds.
        for (Target target : REMOTE_TARGETS) anyOk |= remoteCmd(out, target, command, bundle);
        return anyOk;
    }

    /**
     * Must run off the main thread, because ServiceConnection callbacks arrive on the main thread
     * and waiting there would block them until the timeout. The latch also opens on disconnect,
     * which leaves binderRef null and is reported as no binder. IRemote is loaded from the
     * target's own APK, and asInterface wraps the binder.
     */
    private boolean remoteCmd(JSONArray out, Target target, String command, Bundle bundle) {
        JSONObject item = new JSONObject();
        ProbeUtils.put(item, "type", "remote-cmd");
        ProbeUtils.put(item, "component", target.component.flattenToShortString());
        ProbeUtils.put(item, "command", command);
        ProbeUtils.put(item, "bundle", ProbeUtils.bundleJson(bundle));
        Context app = context;
        if (parked || app == null || AccPowerGuard.shouldBlockWork(app)) {
            // The same label is used whether the cause is parked, a null context or the power
            // guard.
            ProbeUtils.put(item, "blocked", "vehicle parked");
            out.put(item);
            return false;
        }

        CountDownLatch latch = new CountDownLatch(1);
        IBinder[] binderRef = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) {
                binderRef[0] = service;
                latch.countDown();
            }
            @Override public void onServiceDisconnected(ComponentName name) { latch.countDown(); }
        };
        try {
            Intent intent = new Intent();
            intent.setComponent(target.component);
            boolean bound = app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            ProbeUtils.put(item, "bindStarted", bound);
            if (!bound || !latch.await(1800, TimeUnit.MILLISECONDS) || binderRef[0] == null) {
                ProbeUtils.put(item, "error", "bind timeout/no binder");
                return false;
            }
            DexClassLoader loader = loader(sourceDir(target.packageName), "steering-remote-" + target.packageName);
            Class<?> stub = Class.forName("com.car.ipc.IRemote$Stub", false, loader);
            Class<?> iface = Class.forName("com.car.ipc.IRemote", false, loader);
            Object remote = stub.getMethod("asInterface", IBinder.class).invoke(null, binderRef[0]);
            Method cmd = iface.getMethod("cmd", String.class, Bundle.class);
            cmd.invoke(remote, command, bundle);
            ProbeUtils.put(item, "ok", true);
            return true;
        } catch (Throwable t) {
            ProbeUtils.put(item, "error", rootMessage(t));
            return false;
        } finally {
            // The finally block unbinds even after a failed or timed-out bind, ignoring any error,
            // and appends exactly one entry per target on every path except the blocked early
            // return.
            try { app.unbindService(connection); } catch (Throwable ignored) {}
            out.put(item);
        }
    }

    private Class<?> loadClass(String packageName, String className, String loaderName) throws Exception {
        return Class.forName(className, false, loader(sourceDir(packageName), loaderName));
    }

    private DexClassLoader loader(String sourceDir, String name) {
        // Each loader name gets its own optimized-dex directory under the code cache, with dots
        // replaced by dashes. The app's own class loader is used as the parent.
        File optimized = new File(context.getCodeCacheDir(), name.replace('.', '-'));
        if (!optimized.exists()) optimized.mkdirs();
        return new DexClassLoader(sourceDir, optimized.getAbsolutePath(), null, context.getClassLoader());
    }

    /**
     * Throws NameNotFoundException when the package is not installed; callers record this as that
     * attempt's error.
     */
    private String sourceDir(String packageName) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.sourceDir;
    }

    private static final class Target {
        final String packageName;
        final ComponentName component;
        Target(String packageName, String className) {
            this.packageName = packageName;
            this.component = new ComponentName(packageName, className);
        }
    }

    private static Bundle bundleValue(int value) {
        Bundle bundle = new Bundle();
        bundle.putInt("value", value);
        return bundle;
    }

    /**
     * Walks to the innermost cause so reflection wrappers such as InvocationTargetException do not
     * hide the real error.
     */
    private static String rootMessage(Throwable t) {
        Throwable cur = t;
        while (cur.getCause() != null) cur = cur.getCause();
        return cur.toString();
    }
}
