package gr.a33.tiguanmfaprobe;

import android.content.Context;

import org.json.JSONObject;

/**
 * Process-wide singleton tracking the vehicle's ACC power from the MCU values main.mcuAccState,
 * main.accState and main.mcuOn. While the latest value seen is off the vehicle is parked, and
 * shouldBlockWork tells the writers to leave the car's units alone.
 */
final class AccPowerGuard {
    private static final AccPowerGuard INSTANCE = new AccPowerGuard();
    private static final String[] IDS = {"main.mcuAccState", "main.accState", "main.mcuOn"};

    /**
     * Null until a value is seen, so nothing is blocked before the first report.
     */
    private Boolean on;
    private String id = "";
    private String source = "";
    private String updatedAt = "";

    private AccPowerGuard() {
    }

    static AccPowerGuard get() {
        return INSTANCE;
    }

    static boolean shouldBlockWork(Context context) {
        return Boolean.FALSE.equals(INSTANCE.state());
    }

    private synchronized Boolean state() {
        return on;
    }

    void observeRemoteBundle(Context context, String source, JSONObject bundle) {
        if (bundle == null) return;
        String direct = bundle.optString("id", "");
        for (String id : IDS) {
            if (id.equals(direct) && bundle.has("value")) observeRemoteValue(context, source, id, bundle.opt("value"));
            if (bundle.has(id)) observeRemoteValue(context, source, id, bundle.opt(id));
        }
    }

    synchronized void observeRemoteValue(Context context, String source, String id, Object value) {
        if (!isAccId(id)) return;
        Boolean parsed = parse(value);
        if (parsed == null) return;
        boolean changed = !parsed.equals(on);
        this.on = parsed;
        this.id = id;
        this.source = source == null ? "" : source;
        this.updatedAt = ProbeStore.timestamp();
        if (!changed) return;
        JSONObject status = new JSONObject();
        ProbeUtils.put(status, "accOn", on);
        ProbeUtils.put(status, "blockWork", !on);
        ProbeUtils.put(status, "id", this.id);
        ProbeUtils.put(status, "value", String.valueOf(value));
        ProbeUtils.put(status, "source", this.source);
        ProbeUtils.put(status, "updatedAt", updatedAt);
        ProbeStore.get().putSnapshot("accPowerGuard", status);
        ProbeStore.get().addEvent("acc-power", this.source, on ? "ACC on" : "ACC off: vehicle parked", status);
    }

    private static boolean isAccId(String id) {
        for (String known : IDS) {
            if (known.equals(id)) return true;
        }
        return false;
    }

    /**
     * A non-zero number or number text, or "true", is on; 0 or "false" is off; anything else is
     * not a power state and gives null.
     */
    private static Boolean parse(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        if (value == null || JSONObject.NULL.equals(value)) return null;
        String text = String.valueOf(value).trim();
        if ("true".equalsIgnoreCase(text)) return true;
        if ("false".equalsIgnoreCase(text)) return false;
        try {
            return Double.parseDouble(text) != 0;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
