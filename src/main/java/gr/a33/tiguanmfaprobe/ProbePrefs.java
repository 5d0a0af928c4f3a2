/*
 * Keeps the probe's user settings in one private SharedPreferences file, opened through the
 * application context. The helper and steering-key setters also copy the new value into the
 * ProbeStore snapshot. Storing the upload endpoint and token asks CanHistoryStore to refresh its
 * status.
 */
package gr.a33.tiguanmfaprobe;

import android.content.Context;
import android.content.SharedPreferences;

final class ProbePrefs {
    private static final String PREFS = "tiguan_mfa_probe";
    private static final String KEY_PQ_VOLUME_HOLD_HELPER = "pq_volume_hold_helper";
    private static final String KEY_STEERING_VIEW_KEY = "steering_view_key";
    private static final String KEY_VEHICLE_HISTORY_ENDPOINT = "vehicle_history_endpoint";
    private static final String KEY_VEHICLE_HISTORY_TOKEN = "vehicle_history_token";
    static final String DEFAULT_VEHICLE_HISTORY_ENDPOINT =
            "https://vehicle-history.example/api/upload.php";
    static final String DEFAULT_VEHICLE_HISTORY_TOKEN = "YOUR_UPLOAD_TOKEN";

    private ProbePrefs() {
    }

    static boolean pqVolumeHoldHelper(Context context) {
        return prefs(context).getBoolean(KEY_PQ_VOLUME_HOLD_HELPER, false);
    }

    static void setPqVolumeHoldHelper(Context context, boolean enabled) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the getter sees the new value right away.
        prefs(context).edit().putBoolean(KEY_PQ_VOLUME_HOLD_HELPER, enabled).apply();
        ProbeStore.get().putSnapshot("pqVolumeHoldHelperEnabled", enabled);
    }

    static boolean togglePqVolumeHoldHelper(Context context) {
        // Returns the new state after flipping and storing it.
        boolean enabled = !pqVolumeHoldHelper(context);
        setPqVolumeHoldHelper(context, enabled);
        return enabled;
    }

    static int steeringViewKey(Context context) {
        // -1 means no key has been chosen.
        return prefs(context).getInt(KEY_STEERING_VIEW_KEY, -1);
    }

    static void setSteeringViewKey(Context context, int keyCode) {
        prefs(context).edit().putInt(KEY_STEERING_VIEW_KEY, keyCode).apply();
        ProbeStore.get().putSnapshot("steeringViewKey", keyCode);
    }

    static String vehicleHistoryEndpoint(Context context) {
        return prefs(context).getString(KEY_VEHICLE_HISTORY_ENDPOINT, DEFAULT_VEHICLE_HISTORY_ENDPOINT);
    }

    static String vehicleHistoryToken(Context context) {
        return prefs(context).getString(KEY_VEHICLE_HISTORY_TOKEN, DEFAULT_VEHICLE_HISTORY_TOKEN);
    }

    /**
     * Derives the GPS address from the upload address. An endpoint ending in /upload.php gets
     * /gps.php in place of that suffix on the same path; any other endpoint is returned unchanged.
     */
    static String gpsHistoryEndpoint(Context context) {
        String endpoint = vehicleHistoryEndpoint(context);
        if (endpoint.endsWith("/upload.php")) {
            return endpoint.substring(0, endpoint.length() - "/upload.php".length()) + "/gps.php";
        }
        return endpoint;
    }

    static void setVehicleHistoryUpload(Context context, String endpoint, String token) {
        prefs(context)
                .edit()
                .putString(KEY_VEHICLE_HISTORY_ENDPOINT,
                        endpoint == null || endpoint.trim().length() == 0
                                ? DEFAULT_VEHICLE_HISTORY_ENDPOINT
                                : endpoint.trim())
                .putString(KEY_VEHICLE_HISTORY_TOKEN, token == null ? "" : token.trim())
                .apply();
        CanHistoryStore.get().updateStatus();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
