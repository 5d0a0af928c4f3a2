/*
 * Turns snapshots of the car's current audio situation into a source mode and hands each new
 * choice once to OemMfaWriter on a background thread. Both foreground changes and candidate
 * updates end in onCandidateChanged, which calls decide to get a mode and key. It then filters by
 * park state, a suppression window, a duplicate key and a minimum gap between sends. Mutable
 * fields are shared between callers and the single worker thread and are touched under the
 * instance lock. Nothing is sent until init runs, and park stops further sends until init runs
 * again.
 */
package gr.a33.tiguanmfaprobe;

import android.content.Context;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class MfaAutoSourceBridge {
    /**
     * Process-wide singleton, so every caller shares the same dedup, suppression and throttle
     * state.
     */
    private static final MfaAutoSourceBridge INSTANCE = new MfaAutoSourceBridge();
    /**
     * Minimum gap between two writes, and also how long a scheduled retry sleeps before it re-runs
     * the decision.
     */
    private static final long MIN_SEND_INTERVAL_MS = 1200L;

    /**
     * One worker thread runs both the writes and the retry sleeps, in the order they were
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Context context;
    /**
     * Key of the last decision handed to the writer. An equal key is dropped as a duplicate, and
     * clearing it lets the next decision through.
     */
    private String lastKey = "";
    private String lastForeground = "";
    private long lastSentAtMs = 0L;
    /**
     * Wall-clock time before which decisions are dropped rather than queued. Zero means no
     * suppression.
     */
    private long suppressUntilMs = 0L;
    private String suppressReason = "";
    private boolean running = false;
    private boolean retryScheduled = false;
    /**
     * Whether the previous decision saw a likely call. Comparing it with the current value detects
     * the moment a call ends.
     */
    private boolean lastPhoneDecisionActive = false;
    /**
     * Starts true, so nothing is sent before init.
     */
    private boolean parked = true;

    private MfaAutoSourceBridge() {}

    static MfaAutoSourceBridge get() {
        return INSTANCE;
    }

    /**
     * Keeps the application context rather than the one passed in, and unparks. With a null ctx
     * the bridge is unparked, but every send returns early on the null context.
     */
    synchronized void init(Context ctx) {
        this.context = ctx == null ? null : ctx.getApplicationContext();
        this.parked = false;
        ProbeStore.get().putSnapshot("mfaAutoSourceBridge", status("initialized"));
    }

    /**
     * Clears the context and dedup state, so after the next init the first decision is not treated
     * as a duplicate. The suppression window and lastSentAtMs are kept.
     */
    synchronized void park() {
        this.parked = true;
        this.context = null;
        this.lastKey = "";
        this.lastForeground = "";
        this.retryScheduled = false;
        this.lastPhoneDecisionActive = false;
        ProbeStore.get().putSnapshot("mfaAutoSourceBridge", status("parked"));
    }

    /**
     * Only ever extends the window. If suppressUntilMs is now+5000, a call with 2000 keeps
     * now+5000, while a call with 8000 moves it to now+8000. Negative durations count as zero, and
     * the reason is replaced even when the window does not grow.
     */
    synchronized void suppressFor(long durationMs, String reason) {
        long now = System.currentTimeMillis();
        this.suppressUntilMs = Math.max(this.suppressUntilMs, now + Math.max(0L, durationMs));
        this.suppressReason = reason == null ? "" : reason;
        ProbeStore.get().putSnapshot("mfaAutoSourceBridge", status("suppressed"));
    }

    /**
     * The compare and store happen under the lock, but onCandidateChanged is called outside it
     * with the latest candidate snapshot. An identical snapshot, with null treated as empty,
     * triggers nothing.
     */
    void onForegroundChanged(String snapshot) {
        String clean = snapshot == null ? "" : snapshot;
        synchronized (this) {
            if (parked || clean.equals(lastForeground)) return;
            lastForeground = clean;
        }
        onCandidateChanged(MfaBridgeCandidate.get().snapshot(), "foreground");
    }

    /**
     * The decision and the call check run on the caller's thread without the lock. Only the state
     * checks and bookkeeping take the lock, and the write itself runs later on the executor.
     */
    void onCandidateChanged(JSONObject candidate, String reason) {
        Context ctx;
        String foreground;
        synchronized (this) {
            ctx = context;
            foreground = lastForeground;
            // Context and foreground are copied under the lock, so the rest of the method works on
            // one consistent pair even if park runs meanwhile.
            if (parked || ctx == null || AccPowerGuard.shouldBlockWork(ctx)) return;
        }

        // Call state is computed apart from decide so it is still recorded when no mode can be
        // decided.
        boolean phoneActive = phoneActiveForDecision(ctx, candidate, foreground);
        Decision decision = decide(ctx, candidate, foreground);
        if (decision == null) {
            synchronized (this) {
                lastPhoneDecisionActive = phoneActive;
            }
            return;
        }

        synchronized (this) {
            long now = System.currentTimeMillis();
            // A suppressed decision is dropped, not retried, and lastPhoneDecisionActive is left
            // unchanged.
            if (now < suppressUntilMs) {
                ProbeStore.get().putSnapshot("mfaAutoSourceBridge", status("suppressed"));
                return;
            }

            // A call just ended: force a resend of the non-phone source.
            boolean postPhoneRestore = lastPhoneDecisionActive && !phoneActive && !"phone".equals(decision.mode);
            lastPhoneDecisionActive = phoneActive;
            if (postPhoneRestore) {
                lastKey = "";
                JSONObject info = new JSONObject();
                ProbeUtils.put(info, "mode", decision.mode);
                ProbeUtils.put(info, "reason", reason);
                ProbeUtils.put(info, "decisionKey", decision.key);
                ProbeStore.get().putSnapshot("mfaAutoSourcePostPhoneRestore", info);
            }

            // The same key as the last send is ignored, so repeated candidates for one station or
            // one call do nothing.
            if (decision.key.equals(lastKey)) return;
            // While a write runs, or within 1200 ms of the last send, the candidate is checked
            // again later. For example, a send at t=0 followed by a new key at t=500 schedules a
            // retry that re-decides at about t=1700 or later.
            if (running || (now - lastSentAtMs) < MIN_SEND_INTERVAL_MS) {
                scheduleRetry(candidate, reason);
                return;
            }
            // These fields are set before the task is queued, so a concurrent caller already sees
            // this send as in progress.
            running = true;
            lastKey = decision.key;
            lastSentAtMs = now;
        }
        JSONObject requestCandidate = candidate == null ? new JSONObject() : candidate;
        executor.execute(() -> {
            JSONObject report = new JSONObject();
            boolean ok = false;
            try {
                synchronized (MfaAutoSourceBridge.this) {
                    // The task may run after park or after a power change, so the state is checked
                    // again here. Returning still passes through finally, which logs it as an
                    // error with an empty report.
                    if (parked || context == null || AccPowerGuard.shouldBlockWork(context)) return;
                }
                report = OemMfaWriter.runAutoSource(ctx, requestCandidate, decision.mode, reason);
                // A report with no error field, or an empty one, counts as success.
                ok = report.optString("error", "").length() == 0;
            } catch (Throwable t) {
                // Any throwable is caught and stored in the report, so running is always reset in
                // finally.
                ProbeUtils.put(report, "error", t.toString());
            } finally {
                synchronized (MfaAutoSourceBridge.this) {
                    running = false;
                }
                ProbeStore.get().putSnapshot("mfaAutoSourceBridge", status((ok ? "sent " : "error ") + decision.mode));
                ProbeStore.get().putSnapshot("lastMfaAutoSourceWrite", report);
                ProbeStore.get().addEvent("mfa-auto-source", decision.mode, ok ? "auto source write sent" : "auto source write failed", report);
            }
        });
    }

    /**
     * At most one retry waits at a time. Requests made while one is pending are dropped, and the
     * pending retry keeps the first request's candidate and reason.
     */
    private void scheduleRetry(JSONObject candidate, String reason) {
        synchronized (this) {
            if (retryScheduled) return;
            retryScheduled = true;
        }
        JSONObject candidateCopy = candidate == null ? new JSONObject() : candidate;
        // For example, a reason of foreground becomes foreground-retry, and a null or empty reason
        // becomes retry.
        String retryReason = (reason == null || reason.length() == 0) ? "retry" : reason + "-retry";
        executor.execute(() -> {
            try {
                Thread.sleep(MIN_SEND_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the retry then runs without waiting the full
                // delay.
                Thread.currentThread().interrupt();
            }
            synchronized (this) {
                retryScheduled = false;
                if (parked) return;
            }
            // Goes through the full path again with the same candidate object, so suppression,
            // duplicate key and throttle are all checked again.
            onCandidateChanged(candidateCopy, retryReason);
        });
    }

    /**
     * Besides the fields, it asks the call guard for live call state using the latest shared
     * candidate.
     */
    private synchronized JSONObject status(String state) {
        JSONObject out = new JSONObject();
        ProbeUtils.put(out, "enabled", context != null);
        ProbeUtils.put(out, "parked", parked);
        ProbeUtils.put(out, "state", state);
        ProbeUtils.put(out, "lastKey", lastKey);
        ProbeUtils.put(out, "foreground", lastForeground);
        ProbeUtils.put(out, "foregroundPackage", foregroundPackage(lastForeground));
        ProbeUtils.put(out, "videoForeground", isVideoForeground(lastForeground));
        ProbeUtils.put(out, "systemCallAudioActive", PhoneRouteGuard.isSystemCallAudioActive(context));
        ProbeUtils.put(out, "likelyCallActive", PhoneRouteGuard.isLikelyCallActive(context, MfaBridgeCandidate.get().snapshot(), lastForeground));
        ProbeUtils.put(out, "running", running);
        ProbeUtils.put(out, "retryScheduled", retryScheduled);
        ProbeUtils.put(out, "lastPhoneDecisionActive", lastPhoneDecisionActive);
        ProbeUtils.put(out, "lastSentAtMs", lastSentAtMs);
        ProbeUtils.put(out, "suppressed", System.currentTimeMillis() < suppressUntilMs);
        ProbeUtils.put(out, "suppressUntilMs", suppressUntilMs);
        ProbeUtils.put(out, "suppressReason", suppressReason);
        return out;
    }

    /**
     * Mode precedence is: likely call, then video foreground, then active video media, then the
     * first priority entry, then the profile's main app id. Returns null when nothing applies,
     * when the mode is not one of the four handled, or for radio without a powered, tuned station.
     */
    private static Decision decide(Context ctx, JSONObject candidate, String foreground) {
        if (candidate == null) return null;
        JSONObject phone = candidate.optJSONObject("phone");
        boolean phoneActive = phoneActiveForDecision(ctx, candidate, foreground);
        String mode = phoneActive ? "phone" : "";

        if (mode.length() == 0 && isVideoForeground(foreground)) {
            mode = "tv";
        }

        JSONObject media = candidate.optJSONObject("media");
        boolean videoMedia = media != null && media.optBoolean("active", false) && isVideoPackage(media.optString("package", ""));
        if (mode.length() == 0 && videoMedia) {
            mode = "tv";
        }

        // Only the first priority entry counts. An unknown mode from it is rejected below rather
        // than falling through to the app id.
        JSONArray priority = candidate.optJSONArray("priority");
        if (priority != null && priority.length() > 0) {
            JSONObject top = priority.optJSONObject(0);
            if (top != null && mode.length() == 0) mode = top.optString("mode", "");
        }

        JSONObject profile = candidate.optJSONObject("profile");
        int appId = profile == null ? -1 : profile.optInt("mainAppId", -1);
        // For example, mainAppId 10 with no other signal gives media. Any other id, or a missing
        // profile (-1), gives nothing.
        if (mode.length() == 0 && appId == 1) {
            mode = "radio";
        } else if (mode.length() == 0 && appId == 2) {
            mode = "phone";
        } else if (mode.length() == 0 && (appId == 8 || appId == 10)) {
            mode = "media";
        } else if (mode.length() == 0 && appId == 9) {
            mode = "tv";
        }
        if (mode.length() == 0) return null;
        if (!"radio".equals(mode) && !"media".equals(mode) && !"phone".equals(mode) && !"tv".equals(mode)) return null;

        // The key holds the details whose change should cause a new write. Media keys are just the
        // mode, so a change within media sends nothing.
        String key = mode;
        if ("radio".equals(mode)) {
            JSONObject radio = candidate.optJSONObject("radio");
            int freq = radio == null ? 0 : radio.optInt("freqRaw", 0);
            int band = radio == null ? 0 : radio.optInt("band", 0);
            int channel = radio == null ? 0 : radio.optInt("channel", 0);
            int power = radio == null ? 0 : radio.optInt("power", 0);
            // For example, band 0, channel 3, freqRaw 9580 with power 1 gives radio:0:3:9580.
            if (freq <= 0 || power != 1) return null;
            key += ":" + band + ":" + channel + ":" + freq;
        } else if ("phone".equals(mode)) {
            int state = phone == null ? -1 : phone.optInt("phoneState", -1);
            String name = phone == null ? "" : phone.optString("phoneName", "");
            String number = phone == null ? "" : phone.optString("phoneNumber", "");
            // Any change in state, name or number gives a new key. With no phone object the key is
            // phone:-1::.
            key += ":" + state + ":" + name + ":" + number;
        } else if ("tv".equals(mode)) {
            // Takes the first non-blank of the foreground package, the media package and the app
            // id. The app id text is never blank, so -1 is the final fallback.
            key += ":" + firstClean(foregroundPackage(foreground), media == null ? "" : media.optString("package", ""), String.valueOf(appId));
        }
        return new Decision(mode, key);
    }

    private static boolean phoneActiveForDecision(Context ctx, JSONObject candidate, String foreground) {
        return PhoneRouteGuard.isLikelyCallActive(ctx, candidate, foreground);
    }

    private static boolean isVideoForeground(String foreground) {
        return isVideoPackage(foregroundPackage(foreground));
    }

    /**
     * Matching is case-insensitive and mostly by substring, so any package containing words such
     * as video or iptv counts as a video app.
     */
    private static boolean isVideoPackage(String pkg) {
        if (pkg == null) return false;
        String p = pkg.toLowerCase(Locale.US);
        return p.equals("com.google.android.youtube")
                || p.equals("com.google.android.youtube.tv")
                || p.equals("com.netflix.mediaclient")
                || p.contains("youtube")
                || p.contains("netflix")
                || p.contains("cosmote")
                || p.contains("greektv")
                || p.contains("greek.tv")
                || p.contains("video")
                || p.contains("iptv");
    }

    // Extracts the focused package from a window/activity state dump, trying the most specific fields first.
    private static String foregroundPackage(String foreground) {
        if (foreground == null) return "";
        String p = foreground.toLowerCase(Locale.US);
        // Each pattern takes the first dotted name after whitespace on the same line as its field,
        // ending at a slash or, for the window fields, a closing brace. The patterns are
        // lower-case because the input has already been lower-cased.
        String[] focusPatterns = {
                "mcurrentfocus[^\\n]*?\\s([a-z0-9_]+(?:\\.[a-z0-9_]+)+)(?:/|\\})",
                "mresumedactivity[^\\n]*?\\s([a-z0-9_]+(?:\\.[a-z0-9_]+)+)/",
                "topresumedactivity[^\\n]*?\\s([a-z0-9_]+(?:\\.[a-z0-9_]+)+)/",
                "mfocusedwindow[^\\n]*?\\s([a-z0-9_]+(?:\\.[a-z0-9_]+)+)(?:/|\\})",
                "mfocusedapp[^\\n]*?\\s([a-z0-9_]+(?:\\.[a-z0-9_]+)+)/"
        };
        for (String pattern : focusPatterns) {
            String pkg = matchPackage(p, pattern);
            if (pkg.length() > 0) return pkg;
        }
        // Falls back to any dotted name followed by a slash anywhere in the text.
        String any = matchPackage(p, "([a-z0-9_]+(?:\\.[a-z0-9_]+)+)/");
        if (any.length() > 0) return any;
        // Last resort for text with no component names: returns the first listed package found as
        // a substring.
        String[] known = {
                "com.google.android.youtube",
                "com.google.android.youtube.tv",
                "com.netflix.mediaclient",
                "com.zonewalker.acar",
                "com.car.bt",
                "com.car.avm"
        };
        for (String k : known) {
            if (p.contains(k)) return k;
        }
        return "";
    }

    /**
     * Compiles the pattern on every call and returns the first match's first group, or empty when
     * nothing matches.
     */
    private static String matchPackage(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Returns the first argument that is neither null nor blank, trimmed. For example, ("", "
     * com.x ", "9") gives com.x.
     */
    private static String firstClean(String... parts) {
        if (parts == null) return "";
        for (String part : parts) {
            if (part != null && part.trim().length() > 0) return part.trim();
        }
        return "";
    }

    /**
     * Immutable pair of the chosen mode and the dedup key built from it.
     */
    private static final class Decision {
        final String mode;
        final String key;

        Decision(String mode, String key) {
            this.mode = mode;
            this.key = key;
        }
    }
}
