/*
 * Decides whether a phone call is probably in progress from three sources checked in order: the
 * system audio mode, a phone snapshot inside the car JSON, and the focused window's package
 * combined with recent phone text. The first source that answers yes ends the check, and any
 * failure inside the audio check counts as no.
 */
package gr.a33.tiguanmfaprobe;

import android.content.Context;
import android.media.AudioManager;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class PhoneRouteGuard {
    private static final long FRESH_CALL_TEXT_MS = 120_000L;
    /**
     * Three hours, 10,800,000 ms; snapshots with an older active state are ignored.
     */
    private static final long ACTIVE_CALL_STATE_MS = 3 * 60 * 60_000L;

    private PhoneRouteGuard() {
    }

    static boolean isLikelyCallActive(Context context, JSONObject car, String windowDump) {
        if (isSystemCallAudioActive(context)) return true;
        JSONObject phone = car == null ? null : car.optJSONObject("phone");
        if (isPhoneSnapshotActive(phone)) return true;
        String focus = foregroundPackage(windowDump);
        return "com.car.bt".equals(focus) && isRecentPhoneActivity(phone);
    }

    static boolean isSystemCallAudioActive(Context context) {
        if (context == null) return false;
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audio == null) return false;
            int mode = audio.getMode();
            return mode == AudioManager.MODE_IN_CALL
                    || mode == AudioManager.MODE_IN_COMMUNICATION
                    || audio.isBluetoothScoOn();
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean isPhoneSnapshotActive(JSONObject phone) {
        if (phone == null) return false;
        int state = phone.optInt("phoneState", -1);
        long stateAge = phone.optLong("stateAgeMs", Long.MAX_VALUE);
        // A missing stateAgeMs defaults to Long.MAX_VALUE and fails the age test, while a negative
        // age is accepted.
        return isActivePhoneState(state) && (stateAge < 0 || stateAge <= ACTIVE_CALL_STATE_MS);
    }

    private static boolean isRecentPhoneActivity(JSONObject phone) {
        if (phone == null) return false;
        long textAge = phone.optLong("textAgeMs", Long.MAX_VALUE);
        // Unlike the state age, a negative or missing text age counts as not recent; the window is
        // two minutes.
        return textAge >= 0 && textAge <= FRESH_CALL_TEXT_MS;
    }

    private static boolean isActivePhoneState(int state) {
        // Only these four values count as active; a missing phoneState reads as -1 and never
        // matches.
        return state == 3
                || state == 4
                || state == 5
                || state == 7;
    }

    /**
     * Tries the focused-window line first, then the resumed-activity line, then any dotted name
     * followed by a slash. For example, mCurrentFocus=Window{1 u0
     * com.example.app/com.example.Main} yields com.example.app. Returns empty for null or no
     * match.
     */
    private static String foregroundPackage(String windowDump) {
        if (windowDump == null) return "";
        String lower = windowDump.toLowerCase(Locale.US);
        String pkg = matchPackage(lower, "mcurrentfocus[^\\n]*?\\s([a-z0-9_]+(?:\\.[a-z0-9_]+)+)(?:/|\\})");
        if (pkg.length() > 0) return pkg;
        pkg = matchPackage(lower, "mresumedactivity[^\\n]*?\\s([a-z0-9_]+(?:\\.[a-z0-9_]+)+)/");
        if (pkg.length() > 0) return pkg;
        return matchPackage(lower, "([a-z0-9_]+(?:\\.[a-z0-9_]+)+)/");
    }

    private static String matchPackage(String lower, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(lower);
        return m.find() ? m.group(1) : "";
    }
}
