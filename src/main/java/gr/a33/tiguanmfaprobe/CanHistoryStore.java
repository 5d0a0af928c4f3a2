package gr.a33.tiguanmfaprobe;

import android.content.Context;

import org.json.JSONObject;

/**
 * Process-wide singleton publishing the vehicle-history upload settings as the canHistory
 * snapshot. The token itself is never shown, only whether one is set.
 */
final class CanHistoryStore {
    private static final CanHistoryStore INSTANCE = new CanHistoryStore();

    private Context context;

    private CanHistoryStore() {
    }

    static CanHistoryStore get() {
        return INSTANCE;
    }

    synchronized void init(Context context) {
        this.context = context.getApplicationContext();
        updateStatus();
    }

    synchronized void updateStatus() {
        if (context == null) return;
        String endpoint = ProbePrefs.vehicleHistoryEndpoint(context);
        String token = ProbePrefs.vehicleHistoryToken(context);
        boolean tokenSet = token.length() > 0 && !ProbePrefs.DEFAULT_VEHICLE_HISTORY_TOKEN.equals(token);
        JSONObject out = new JSONObject();
        ProbeUtils.put(out, "endpoint", endpoint);
        ProbeUtils.put(out, "gpsEndpoint", ProbePrefs.gpsHistoryEndpoint(context));
        ProbeUtils.put(out, "tokenSet", tokenSet);
        ProbeUtils.put(out, "configured", tokenSet && !ProbePrefs.DEFAULT_VEHICLE_HISTORY_ENDPOINT.equals(endpoint));
        ProbeStore.get().putSnapshot("canHistory", out);
    }
}
