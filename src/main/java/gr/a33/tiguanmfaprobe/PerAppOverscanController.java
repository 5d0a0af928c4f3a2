/*
 * Once a second, the controller reads the foreground app from `dumpsys` output and switches the
 * display overscan. While the `com.zonewalker.acar` app has been in front for three ticks in a
 * row, a 30-pixel bottom inset is applied; otherwise the overscan is reset. On the same tick it
 * forwards the foreground text to two other controllers and keeps Tidal listed under
 * `immersive.status` in the global `policy_control` setting. `start()` resets the overscan and
 * schedules the ticks on one thread, and `stop()` halts them and resets again. Every state change
 * is published as a JSON snapshot under `perAppOverscan`.
 */
package gr.a33.tiguanmfaprobe;

import android.content.Context;
import android.provider.Settings;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class PerAppOverscanController {
    private static final String MODE_ACAR = "acar-bottom-30";
    private static final String MODE_RESET = "reset";
    private static final String POLICY_CONTROL = "policy_control";
    private static final String TIDAL_PACKAGE = "com.aspiro.tidal";
    private final Context context;
    private ScheduledExecutorService executor;
    /**
     * Starts empty so the first `applyMode` call always runs a `wm` command, whichever mode it
     * asks for.
     */
    private String lastMode = "";
    private String lastForeground = "";
    private String lastCommandOutput = "";
    private String tidalPolicyState = "";
    /**
     * Counts consecutive ticks whose foreground text mentions the acar package; any other tick
     * sets it back to zero.
     */
    private int acarStableTicks;
    /**
     * Counts ticks since the last policy check, so the setting is re-checked at least every 60
     * ticks (about a minute).
     */
    private int tidalPolicyCheckTicks;

    PerAppOverscanController(Context context) {
        this.context = context.getApplicationContext();
    }

    void start() {
        // A second `start()` is a no-op while an executor exists, so the schedule is never
        // doubled.
        if (executor != null) { return; }
        ensureTidalStatusBarPolicy("start");
        // Resetting before the first tick clears any inset left from an earlier run.
        applyMode(MODE_RESET, "start-reset");
        executor = Executors.newSingleThreadScheduledExecutor();
        // A single-thread executor runs ticks one after another, never overlapping; each tick can
        // block on shell commands with 2.5 s timeouts.
        executor.scheduleAtFixedRate(this::tickSafe, 1, 1, TimeUnit.SECONDS);
        publish("started");
    }

    void stop() {
        if (executor != null) {
            executor.shutdownNow();
            // Let an interrupted tick finish so its mode change can't land after the reset below.
            try {
                executor.awaitTermination(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Clearing the field lets a later `start()` create a new executor.
            executor = null;
        }
        // This runs even if `start()` never ran; `applyMode` skips the command when the last mode
        // was already reset.
        applyMode(MODE_RESET, "stop");
        publish("stopped");
    }

    private void tickSafe() {
        try {
            String foreground = foregroundSnapshot();
            // The match is a substring test on the raw `dumpsys` text, not on a parsed package
            // name.
            if (foreground.contains("com.zonewalker.acar")) {
                acarStableTicks++;
            } else {
                acarStableTicks = 0;
            }
            // Example: acar is seen on three ticks, giving counts 1, 2, 3, so the inset goes on
            // only at the third tick; one other app tick drops the count to 0 and resets at once.
            String mode = acarStableTicks >= 3 ? MODE_ACAR : MODE_RESET;
            lastForeground = foreground;
            MfaAutoSourceBridge.get().onForegroundChanged(foreground);
            ReversePersonGuardController.get().onForegroundChanged(context, foreground);
            tidalPolicyCheckTicks++;
            // A check also runs on every tick while Tidal is in front, so the setting is restored
            // quickly if something rewrites it.
            if (foreground.contains(TIDAL_PACKAGE) || tidalPolicyCheckTicks >= 60) {
                ensureTidalStatusBarPolicy("foreground");
                tidalPolicyCheckTicks = 0;
            }
            applyMode(mode, "foreground");
        } catch (Throwable t) {
            lastCommandOutput = t.toString();
            publish("error");
        }
    }

    private String foregroundSnapshot() {
        String activities = ProbeUtils.runCommandTimed(2500, "sh", "-c", "dumpsys activity activities 2>/dev/null | grep -E 'mResumedActivity|topResumedActivity|ResumedActivity' | head -n 4");
        String windows = ProbeUtils.runCommandTimed(2500, "sh", "-c", "dumpsys window displays 2>/dev/null | grep -E 'mFocusedApp|mCurrentFocus|mFocusedWindow' | head -n 8");
        // Both outputs are joined when both look valid; otherwise the window output is preferred,
        // and the activity output is returned as a last resort even when it is not valid.
        if (hasUsefulForeground(activities) && hasUsefulForeground(windows)) { return activities + "\n" + windows; }
        if (hasUsefulForeground(windows)) { return windows; }
        return activities;
    }

    private static boolean hasUsefulForeground(String output) {
        if (output == null || output.contains("Permission Denial")) { return false; }
        // Status lines (`EXIT=…`, `TIMEOUT…`) are removed first so they cannot count as output; a
        // `/` is required, as in a `package/activity` component name.
        String filtered = output.replaceAll("(?m)^EXIT=.*$", "").replaceAll("(?m)^TIMEOUT.*$", "").trim();
        return filtered.length() > 0 && filtered.contains("/");
    }

    private void applyMode(String mode, String reason) {
        // Repeated requests for the same mode do nothing, so `wm` runs only on changes. `lastMode`
        // is updated even if the command fails.
        if (mode.equals(lastMode)) { return; }
        String out = MODE_ACAR.equals(mode)
                ? ProbeUtils.runCommandTimed(2500, "wm", "overscan", "0,0,0,30")
                : ProbeUtils.runCommandTimed(2500, "wm", "overscan", "reset");
        lastMode = mode;
        lastCommandOutput = out;
        publish(reason);
    }

    private void ensureTidalStatusBarPolicy(String reason) {
        try {
            String current = Settings.Global.getString(context.getContentResolver(), POLICY_CONTROL);
            String updated = withTidalStatusBarHidden(current);
            // If Tidal is already covered, nothing is written and the state becomes `active`.
            if (updated.equals(current)) {
                tidalPolicyState = "active";
                return;
            }
            boolean ok = Settings.Global.putString(context.getContentResolver(), POLICY_CONTROL, updated);
            // A `false` from `putString`, or an exception such as a missing permission, is
            // recorded in the state text instead of being thrown.
            tidalPolicyState = ok ? "applied:" + reason : "write-failed:" + reason;
        } catch (Throwable t) {
            tidalPolicyState = "error:" + t;
        }
    }

    /**
     * Examples: null gives `immersive.status=com.aspiro.tidal`; `immersive.full=*` gains
     * `:immersive.status=com.aspiro.tidal`; `immersive.status=-com.aspiro.tidal,foo` becomes
     * `immersive.status=foo,com.aspiro.tidal`; `immersive.status=*` is left as it is.
     */
    private static String withTidalStatusBarHidden(String current) {
        String prefix = "immersive.status=";
        String filter = TIDAL_PACKAGE;
        // The literal text `null` is treated the same as an unset value.
        if (current == null || current.trim().isEmpty() || "null".equals(current.trim())) {
            return prefix + filter;
        }
        String[] parts = current.split(":");
        StringBuilder out = new StringBuilder();
        boolean found = false;
        for (String part : parts) {
            String next = part;
            if (part.startsWith(prefix)) {
                found = true;
                String value = part.substring(prefix.length());
                if (!containsFilter(value, "*") && !containsFilter(value, filter)) {
                    // Any `-package` exclusion entry is removed before the package is added, so
                    // the value never lists both.
                    value = removeFilter(value, "-" + filter);
                    // If removing the exclusion leaves nothing, the package becomes the only
                    // entry, with no leading comma.
                    value = value.isEmpty() ? filter : value + "," + filter;
                    next = prefix + value;
                }
            }
            if (out.length() > 0) { out.append(':'); }
            out.append(next);
        }
        // Without an existing `immersive.status` section, one is appended after all other
        // sections.
        if (!found) {
            out.append(':').append(prefix).append(filter);
        }
        return out.toString();
    }

    /**
     * Each item is trimmed before an exact comparison, so `" * "` matches `*` but
     * `com.aspiro.tidal2` does not match the package.
     */
    private static boolean containsFilter(String value, String filter) {
        String[] items = value.split(",");
        for (String item : items) {
            if (filter.equals(item.trim())) { return true; }
        }
        return false;
    }

    private static String removeFilter(String value, String filter) {
        StringBuilder out = new StringBuilder();
        String[] items = value.split(",");
        for (String item : items) {
            String trimmed = item.trim();
            // Blank items are dropped along with the filter, so stray commas and spaces are
            // cleaned up.
            if (trimmed.isEmpty() || filter.equals(trimmed)) { continue; }
            if (out.length() > 0) { out.append(','); }
            out.append(trimmed);
        }
        return out.toString();
    }

    /**
     * This is called from both the caller's thread and the tick thread, and each call replaces the
     * whole snapshot.
     */
    private void publish(String state) {
        JSONObject out = new JSONObject();
        ProbeUtils.put(out, "enabled", true);
        ProbeUtils.put(out, "state", state);
        ProbeUtils.put(out, "mode", lastMode);
        ProbeUtils.put(out, "acarStableTicks", acarStableTicks);
        ProbeUtils.put(out, "tidalStatusBarPolicy", tidalPolicyState);
        ProbeUtils.put(out, "foreground", lastForeground);
        ProbeUtils.put(out, "lastCommandOutput", lastCommandOutput);
        ProbeStore.get().putSnapshot("perAppOverscan", out);
    }
}
