/*
 * Listens for a fixed set of head-unit, CAN, radio, phone and Bluetooth broadcast actions and
 * turns each received intent into a JSON record. start registers one runtime receiver for every
 * action in ACTIONS, and stop unregisters it; both check the receiver field, so repeated calls do
 * nothing. For each intent the extras are converted once and passed to AccPowerGuard,
 * CanbusKeyTracker and CarMeasurements. The record is then stored in ProbeStore as the latest
 * snapshot and appended as an event.
 */
package gr.a33.tiguanmfaprobe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

final class McuBroadcastCollector {
    /**
     * Application context taken in the constructor; start and stop must use this same context so
     * that unregisterReceiver finds the receiver that was registered.
     */
    private final Context context;
    /**
     * Non-null only while registered, so it doubles as the running flag that start and stop check.
     */
    private BroadcastReceiver receiver;

    /**
     * Every entry goes into one IntentFilter, and the registration event reports the length of
     * this array. Entries without a dotted prefix still match only intents whose action is exactly
     * that text.
     */
    private static final String[] ACTIONS = new String[]{
            "com.syu.ms",
            "com.syu.canbus",
            "com.syu.canbus.update",
            "com.syu.carinfo",
            "com.syu.radio",
            "com.syu.bt",
            "com.syu.hfp",
            "com.syu.intent.action.CANBUS",
            "com.syu.intent.action.CAR_INFO",
            "com.syu.intent.action.RADIO",
            "com.microntek.canbus",
            "com.microntek.carinfo",
            "com.microntek.irkeyDown",
            "com.microntek.radio",
            "com.microntek.bt",
            "com.microntek.hfp",
            "com.microntek.sync",
            "com.microntek.bootcheck",
            "com.ts.canbus",
            "com.ts.carinfo",
            "com.ts.radio",
            "com.ts.bt",
            "com.tw.canbus",
            "com.tw.carinfo",
            "com.tw.radio",
            "com.raise.canbus",
            "com.raise.rzc",
            "com.rzc.canbus",
            "com.rzc.radio",
            "com.rzc.carinfo",
            "com.car.qzd.broadcast.send",
            "com.car.qzd.broadcast.recv",
            "com.zjinnova.zlink",
            "com.szchoiceway.eventcenter.EventUtils",
            "ACTION_BTAV",
            "ACTION_BTAV_KEY_BACK",
            "ACTION_BT_BYKEY",
            "ACTION_BT_BYWORK",
            "ACTION_BT_PIP",
            "ACTION_CARSERVICE_CMD",
            "ACTION_CAR_LIFE",
            "ACTION_CAR_PLAY",
            "ACTION_CAR_STATUS",
            "ACTION_ECAR",
            "ACTION_ECA_TOECAR",
            "ACTION_HICAR",
            "ACTION_RCARPLAY",
            "ACTION_VA_ENTER_BTAV",
            "ACTION_VA_QUIT_BTAV",
            "ACTION_ZJ_PHONEFOUND",
            "CANBUS_KEY_LISTENER",
            "CANBUS_RADIO_BROCAST_ACTION",
            "UPDATE_HFP",
            "UPDATE_MCU_ACC_STATE",
            "UPDATE_MCU_ON",
            "UPDATE_PBAP_STATE",
            "UPDATE_PHONE_MAC_ADDR",
            "UPDATE_PHONE_NAME",
            "UPDATE_PHONE_NUMBER",
            "UPDATE_PHONE_STATE",
            "UPDATE_PHONE_TYPE",
            "android.intent.action.MEDIA_BUTTON",
            "android.bluetooth.device.action.ACL_CONNECTED",
            "android.bluetooth.device.action.ACL_DISCONNECTED",
            "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED",
            "android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED",
            "android.intent.action.PHONE_STATE"
    };

    McuBroadcastCollector(Context context) {
        // Keeping the application context instead of the caller's means the registration is not
        // tied to a short-lived component such as an Activity.
        this.context = context.getApplicationContext();
    }

    void start() {
        // A second start while running returns here, so no second receiver is created that stop
        // could never reach.
        if (receiver != null) return;
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // onReceive can be handed a null intent, so this guard protects every intent.get
                // call below.
                if (intent == null) return;
                JSONObject data = new JSONObject();
                ProbeUtils.put(data, "action", intent.getAction());
                ProbeUtils.put(data, "package", intent.getPackage());
                ProbeUtils.put(data, "component", intent.getComponent() == null ? null : intent.getComponent().flattenToShortString());
                ProbeUtils.put(data, "data", intent.getDataString());
                ProbeUtils.put(data, "categories", intent.getCategories() != null ? intent.getCategories().toString() : null);
                // The one extras object is both stored in the record and handed to each consumer
                // below, so anything a consumer adds to it also shows up in the stored snapshot
                // and event.
                JSONObject extras = ProbeUtils.bundleJson(intent.getExtras());
                ProbeUtils.put(data, "extras", extras);
                // AccPowerGuard can see the extras twice: here as a whole bundle tagged with the
                // action, and again through feedAccPowerAction when the action is one of the ACC
                // or MCU state actions.
                AccPowerGuard.get().observeRemoteBundle(context, "broadcast:" + intent.getAction(), extras);
                feedAccPowerAction(context, intent.getAction(), extras);
                CanbusKeyTracker.onBroadcast(intent.getAction(), extras);
                feedCarMeasurements(intent.getAction(), extras);
                ProbeStore.get().putSnapshot("lastMcuBroadcast", data);
                ProbeStore.get().addEvent("broadcast", intent.getAction(), "MCU/CAN/radio/phone broadcast received", data);
            }
        };
        // From API level TIRAMISU on, a runtime receiver must state whether it is exported.
        // EXPORTED is needed because these broadcasts come from other apps; older releases only
        // have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        ProbeStore.get().addEvent("broadcast", "collector", "registered " + ACTIONS.length + " MCU/CAN candidate actions");
    }

    void stop() {
        if (receiver == null) return;
        // unregisterReceiver throws when the receiver is not registered; swallowing that lets stop
        // always clear the field, so a later start can register again.
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
        receiver = null;
    }

    /**
     * Maps an ACC or MCU power action to a state id and forwards one value from the extras. Both
     * the broadcast name and the matching main.* id are accepted. For example, action
     * UPDATE_MCU_ON with extras {"on":1} gives id main.mcuOn and value 1. A null or unknown action
     * leaves id null and returns.
     */
    private void feedAccPowerAction(Context context, String action, JSONObject extras) {
        if (extras == null) return;
        String id = null;
        if ("UPDATE_MCU_ACC_STATE".equals(action) || "main.mcuAccState".equals(action)) {
            id = "main.mcuAccState";
        } else if ("main.accState".equals(action)) {
            id = "main.accState";
        } else if ("UPDATE_MCU_ON".equals(action) || "main.mcuOn".equals(action)) {
            id = "main.mcuOn";
        }
        if (id == null) return;
        Object value = null;
        // The first key present among value, state and on wins. If none is present, the
        // observation is still sent, with a null value.
        if (extras.has("value")) value = extras.opt("value");
        else if (extras.has("state")) value = extras.opt("state");
        else if (extras.has("on")) value = extras.opt("on");
        AccPowerGuard.get().observeRemoteValue(context, "broadcast:" + action, id, value);
    }

    /**
     * Sends canbus.* readings to CarMeasurements in two forms: an id field naming a canbus.* key
     * together with a value field, and any extras key that itself starts with canbus. Extras
     * {"id":"canbus.speed","value":42,"canbus.rpm":900} produce canbus.speed=42, then
     * canbus.rpm=900.
     */
    private void feedCarMeasurements(String action, JSONObject extras) {
        if (extras == null) return;
        // A null action gives the source "broadcast:" rather than the string concatenation
        // "broadcast:null".
        String source = "broadcast:" + (action == null ? "" : action);
        String direct = extras.optString("id", "");
        if (direct.startsWith("canbus.") && extras.has("value")) {
            JSONObject update = new JSONObject();
            ProbeUtils.put(update, "id", direct);
            ProbeUtils.put(update, "value", extras.opt("value"));
            CarMeasurements.get().onRemoteUpdate(source, update);
        }
        JSONArray names = extras.names();
        // names() returns null for an empty JSONObject, so an empty extras object stops here.
        if (names == null) return;
        for (int i = 0; i < names.length(); i++) {
            String key = names.optString(i, "");
            if (!key.startsWith("canbus.")) continue;
            JSONObject update = new JSONObject();
            ProbeUtils.put(update, "id", key);
            ProbeUtils.put(update, "value", extras.opt(key));
            CarMeasurements.get().onRemoteUpdate(source, update);
        }
    }
}
