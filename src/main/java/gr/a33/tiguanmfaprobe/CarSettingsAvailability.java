package gr.a33.tiguanmfaprobe;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton listing which canbus.* ids this car's CAN box actually reports, in the
 * order they were first seen.
 */
final class CarSettingsAvailability {
    private static final CarSettingsAvailability INSTANCE = new CarSettingsAvailability();

    private final LinkedHashMap<String, JSONObject> seen = new LinkedHashMap<>();

    private CarSettingsAvailability() {
    }

    static CarSettingsAvailability get() {
        return INSTANCE;
    }

    synchronized void onRemoteUpdate(String source, JSONObject bundle) {
        if (bundle == null) return;
        String id = bundle.optString("id", "");
        Object value = bundle.opt("value");
        if (!id.startsWith("canbus.") || value == null || JSONObject.NULL.equals(value)
                || String.valueOf(value).trim().length() == 0) return;
        String now = ProbeStore.timestamp();
        JSONObject item = seen.get(id);
        if (item == null) {
            item = new JSONObject();
            ProbeUtils.put(item, "firstSeen", now);
            seen.put(id, item);
        }
        ProbeUtils.put(item, "value", String.valueOf(value));
        ProbeUtils.put(item, "source", source);
        ProbeUtils.put(item, "lastUpdated", now);

        JSONObject out = new JSONObject();
        JSONArray ids = new JSONArray();
        JSONObject items = new JSONObject();
        for (Map.Entry<String, JSONObject> entry : seen.entrySet()) {
            ids.put(entry.getKey());
            ProbeUtils.put(items, entry.getKey(), entry.getValue());
        }
        ProbeUtils.put(out, "count", seen.size());
        ProbeUtils.put(out, "ids", ids);
        ProbeUtils.put(out, "items", items);
        ProbeStore.get().putSnapshot("carSettingsAvailability", out);
    }
}
