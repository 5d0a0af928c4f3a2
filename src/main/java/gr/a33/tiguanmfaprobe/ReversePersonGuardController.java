/*
 * The person-detection guard is started and stopped automatically by following which foreground
 * component is reported. When capture is enabled and the foreground name contains a reverse-camera
 * keyword, it starts the guard with fixed settings, at most once per five seconds. When the
 * foreground stops matching, it stops the guard. With capture disabled it forces the guard off.
 * Each call refreshes a status snapshot in ProbeStore, and all entry points are synchronized on
 * the shared instance.
 */
package gr.a33.tiguanmfaprobe;

import android.content.Context;

import java.util.Locale;

import org.json.JSONObject;

final class ReversePersonGuardController {
    private static final ReversePersonGuardController INSTANCE = new ReversePersonGuardController();
    private static final int GUARD_SECONDS = 120;
    private static final int GUARD_INTERVAL_MS = 350;
    /**
     * Minimum gap between automatic starts, measured from the previous start time.
     */
    private static final long RESTART_MIN_MS = 5000L;

    /**
     * Remembers whether the last foreground matched, so a stop happens only on the change from
     * matching to not matching.
     */
    private boolean reverseVisible;
    private long lastStartMs;
    private long lastStopMs;
    private int startCount;
    private int stopCount;
    private String lastForeground = "";

    private ReversePersonGuardController() {
    }

    static ReversePersonGuardController get() {
        return INSTANCE;
    }

    synchronized void onForegroundChanged(Context context, String foreground) {
        Context appContext = context.getApplicationContext();
        lastForeground = foreground == null ? "" : foreground;
        // With capture disabled, the guard is stopped and the flag cleared without logging an
        // event.
        if (!MediaProjectionCaptureController.isEnabled()) {
            reverseVisible = false;
            if (PersonDetectionController.get().isGuardRunning()) {
                PersonDetectionController.get().stopGuard(appContext);
            }
            putStatusSnapshot();
            return;
        }

        boolean nowVisible = isReverseCameraForeground(lastForeground);
        boolean guardRunning = PersonDetectionController.get().isGuardRunning();
        long now = System.currentTimeMillis();
        if (nowVisible) {
            reverseVisible = true;
            // Throttle restarts so a flapping foreground doesn't respawn the guard constantly
            if (!guardRunning && now - lastStartMs > RESTART_MIN_MS) {
                lastStartMs = now;
                startCount++;
                ProbeStore.get().addEvent("person-detection", "reverse-auto", "starting reverse person guard", statusJson());
                // statusJson reports the same duration, interval, threshold, alarm and volume as
                // literals, so a change here needs the matching change there.
                PersonDetectionController.get().startGuard(appContext, GUARD_SECONDS, GUARD_INTERVAL_MS, 0.50f, true, 100, false);
            }
        } else if (reverseVisible) {
            reverseVisible = false;
            lastStopMs = now;
            stopCount++;
            PersonDetectionController.get().stopGuard(appContext);
            ProbeStore.get().addEvent("person-detection", "reverse-auto", "stopping reverse person guard", statusJson());
        }
        putStatusSnapshot();
    }

    /**
     * Stops unconditionally and counts a stop even when no guard was running.
     */
    synchronized void stop(Context context) {
        reverseVisible = false;
        lastStopMs = System.currentTimeMillis();
        stopCount++;
        PersonDetectionController.get().stopGuard(context.getApplicationContext());
        putStatusSnapshot();
    }

    synchronized void putStatusSnapshot() {
        ProbeStore.get().putSnapshot("reversePersonGuard", statusJson());
    }

    private JSONObject statusJson() {
        JSONObject out = new JSONObject();
        ProbeUtils.put(out, "enabled", MediaProjectionCaptureController.isEnabled());
        ProbeUtils.put(out, "reverseVisible", reverseVisible);
        ProbeUtils.put(out, "guardRunning", PersonDetectionController.get().isGuardRunning());
        ProbeUtils.put(out, "guardSeconds", GUARD_SECONDS);
        ProbeUtils.put(out, "intervalMs", GUARD_INTERVAL_MS);
        ProbeUtils.put(out, "threshold", 0.50f);
        ProbeUtils.put(out, "alarm", true);
        ProbeUtils.put(out, "volumePercent", 100);
        ProbeUtils.put(out, "startCount", startCount);
        ProbeUtils.put(out, "stopCount", stopCount);
        ProbeUtils.put(out, "lastStartMs", lastStartMs);
        ProbeUtils.put(out, "lastStopMs", lastStopMs);
        ProbeUtils.put(out, "lastForeground", lastForeground);
        return out;
    }

    /**
     * A case-insensitive substring match: "com.example/.RearCamActivity" lowercases to contain
     * "rearcam" and matches, and any name containing a broad word such as "surround" also matches.
     */
    private static boolean isReverseCameraForeground(String foreground) {
        if (foreground == null || foreground.length() == 0) {
            return false;
        }
        String lower = foreground.toLowerCase(Locale.US);
        return lower.contains("com.car.avm")
                || lower.contains("backcar")
                || lower.contains("reverse")
                || lower.contains("rearcam")
                || lower.contains("rear_cam")
                || lower.contains("camera360")
                || lower.contains("360camera")
                || lower.contains("surround")
                || lower.contains("panorama");
    }
}
