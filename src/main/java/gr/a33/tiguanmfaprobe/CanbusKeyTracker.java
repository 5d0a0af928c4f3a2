package gr.a33.tiguanmfaprobe;

import org.json.JSONObject;

/**
 * Steering-wheel keys from the CAN box. Encoding: the OEM update {id: "canbus.keyEvent", value:
 * key number, action: 0 down or 1 up} (a missing action means down), or the broadcast
 * CANBUS_KEY_LISTENER whose extras carry the same value and action. Each key becomes
 * {source, keyNumber, action, raw} for SteeringButtonActionController; a value that is not a
 * number gives keyNumber -1.
 */
final class CanbusKeyTracker {
    private static final String KEY_EVENT_ID = "canbus.keyEvent";
    private static final String KEY_BROADCAST = "CANBUS_KEY_LISTENER";

    private CanbusKeyTracker() {
    }

    static void onRemoteUpdate(String source, JSONObject bundle) {
        if (bundle == null || !KEY_EVENT_ID.equals(bundle.optString("id", ""))) return;
        track(source, bundle);
    }

    static void onBroadcast(String action, JSONObject extras) {
        if (extras == null || !KEY_BROADCAST.equals(action)) return;
        track("broadcast:" + action, extras);
    }

    private static void track(String source, JSONObject raw) {
        JSONObject event = new JSONObject();
        ProbeUtils.put(event, "source", source);
        ProbeUtils.put(event, "keyNumber", intValue(raw.opt("value"), -1));
        ProbeUtils.put(event, "action", intValue(raw.opt("action"), 0));
        ProbeUtils.put(event, "raw", raw);
        ProbeStore.get().putSnapshot("lastCanbusKey", event);
        ProbeStore.get().addEvent("canbus-key", source, "steering key event", event);
        SteeringButtonActionController.get().onCanbusKeyEvent(event);
    }

    private static int intValue(Object value, int fallback) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value == null || JSONObject.NULL.equals(value)) return fallback;
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }
}
