/*
 * Binds to four OEM remote services on the head unit, loads each service's own IRemote and
 * ICallback interface classes from its installed APK through a DexClassLoader, and drives them
 * only by reflection. On each connection it reads every monitored key once, then registers a proxy
 * callback for the same keys, whose hand-written Binder receives later update transactions and
 * fans each bundle out to the measurement, power, key and settings trackers. For the CAN service
 * it also keeps the remote and its class in volatile fields and repeats a profile-dependent
 * request every ten seconds on the main looper until stop or disconnect. Connection results and
 * errors accumulate in one shared JSON status array that is republished as a snapshot after each
 * append.
 */
package gr.a33.tiguanmfaprobe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class OemRemoteMonitor {
    /**
     * The same interface name appears twice: this one is used to load the class through the APK's
     * loader, and the descriptor constant below is what goes on the wire.
     */
    private static final String ICALLBACK = "com.car.ipc.ICallback";
    private static final String IREMOTE_STUB = "com.car.ipc.IRemote$Stub";
    private static final String IREMOTE = "com.car.ipc.IRemote";

    private static final String ICALLBACK_DESCRIPTOR = "com.car.ipc.ICallback";
    /**
     * Binder.FIRST_CALL_TRANSACTION is 1, so this is the first method of the callback interface;
     * only this code is parsed as an update, and every other code goes to the default handler.
     */
    private static final int CALLBACK_TRANSACTION_UPDATE = 1;

    private final Context context;
    /**
     * Holds each connection whose bindService call did not throw, including ones where it returned
     * false, so stop tries to unbind all of them.
     */
    private final List<ServiceConnection> connections = new ArrayList<>();
    /**
     * Shared between bind, connection callbacks and handleConnected; appends go through
     * appendStatus, which locks on this array.
     */
    private final JSONArray statuses = new JSONArray();
    /**
     * Bound to the main looper, so carDataRefresh and its reflective calls always run on the main
     * thread.
     */
    private final Handler requestHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because connection callbacks write these fields while the refresh runnable reads
     * them.
     */
    private volatile boolean running;
    private volatile Object canbusRemote;
    private volatile Class<?> canbusRemoteClass;

    private static final long CAR_DATA_REFRESH_MS = 10_000L;

    OemRemoteMonitor(Context context) {
        // The application context is kept so the bindings are not tied to the lifetime of
        // whichever component built the monitor.
        this.context = context.getApplicationContext();
    }

    void start() {
        // Set before binding so that a refresh posted from an early connection is not dropped by
        // the running check.
        running = true;
        for (Target target : TARGETS) {
            bind(target);
        }
    }

    void stop() {
        running = false;
        // Clearing running alone would stop the next run; removing the callbacks also cancels the
        // one already queued.
        requestHandler.removeCallbacks(carDataRefresh);
        canbusRemote = null;
        canbusRemoteClass = null;
        for (ServiceConnection connection : connections) {
            try {
                // A failure to unbind one connection is swallowed so the remaining connections are
                // still released.
                context.unbindService(connection);
            } catch (Exception ignored) {
            }
        }
        connections.clear();
    }

    private void bind(Target target) {
        JSONObject status = new JSONObject();
        ProbeUtils.put(status, "component", target.component.flattenToShortString());
        Intent intent = new Intent();
        intent.setComponent(target.component);

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                handleConnected(target, name, service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the CAN service feeds the refresh loop, so only its loss clears the shared
                // remote and stops the loop; a later reconnect restarts it.
                if ("com.car.canbus".equals(target.packageName)) {
                    canbusRemote = null;
                    canbusRemoteClass = null;
                    requestHandler.removeCallbacks(carDataRefresh);
                }
                JSONObject event = new JSONObject();
                ProbeUtils.put(event, "component", name.flattenToShortString());
                ProbeUtils.put(event, "connected", false);
                appendStatus(event);
                ProbeStore.get().addEvent("remote-monitor", name.flattenToShortString(), "OEM remote disconnected", event);
            }
        };

        try {
            // A false result means the system found no matching service; the status records it,
            // but the connection is still kept for stop.
            boolean bound = context.bindService(intent, connection,
                    Context.BIND_AUTO_CREATE);
            connections.add(connection);
            ProbeUtils.put(status, "bindStarted", bound);
        } catch (Throwable t) {
            ProbeUtils.put(status, "bindError", t.toString());
        }
        appendStatus(status);
    }

    private void handleConnected(Target target, ComponentName name, IBinder service) {
        JSONObject event = new JSONObject();
        ProbeUtils.put(event, "component", name.flattenToShortString());
        ProbeUtils.put(event, "connected", true);
        ProbeUtils.put(event, "descriptor", safeDescriptor(service));
        // Any failure from here on skips the remaining steps, including the CAN setup, and is
        // recorded as an error on the connect event.
        try {
            String sourceDir = sourceDir(target.packageName);
            ProbeUtils.put(event, "sourceDir", sourceDir);
            // Code from the target package is loaded from its APK path with an optimized-output
            // directory under this app's code cache; the app's own loader is the parent, so
            // framework types like IBinder and Bundle resolve to the same classes used here.
            DexClassLoader loader = new DexClassLoader(sourceDir,
                    new File(context.getCodeCacheDir(), "oem-remote-monitor").getAbsolutePath(), null, context.getClassLoader());
            // Classes are loaded without initialization; only the static asInterface call below
            // needs to run.
            Class<?> stubClass = Class.forName(IREMOTE_STUB, false, loader);
            Class<?> remoteClass = Class.forName(IREMOTE, false, loader);
            Method asInterface = stubClass.getMethod("asInterface", IBinder.class);
            // asInterface wraps the raw binder in an IRemote implementation, so later get, cmd and
            // register calls are made by reflection against that object.
            Object remote = asInterface.invoke(null, service);
            ProbeUtils.put(event, "remoteClass", remote == null ? null : remote.getClass().getName());
            // Initial values are read before the callback is registered, so the first snapshot
            // reflects current state rather than waiting for the first update.
            ProbeUtils.put(event, "initialValues", readInitialValues(remoteClass, remote, target.component.flattenToShortString()));
            registerCallbacks(loader, remoteClass, remote, target.component.flattenToShortString());
            // Reports the size of the requested key array, not a count confirmed by the service.
            ProbeUtils.put(event, "registeredKeys", MONITOR_KEYS.length);
            if ("com.car.canbus".equals(target.packageName)) {
                canbusRemoteClass = remoteClass;
                canbusRemote = remote;
                // Removing before posting keeps a reconnect from leaving two refresh loops running
                // side by side.
                requestHandler.removeCallbacks(carDataRefresh);
                requestHandler.post(carDataRefresh);
            }
        } catch (Throwable t) {
            ProbeUtils.put(event, "error", t.toString());
        }
        appendStatus(event);
        ProbeStore.get().putSnapshot("oemRemoteMonitor", statuses);
        ProbeStore.get().addEvent("remote-monitor", name.flattenToShortString(), "OEM remote monitor connected", event);
    }

    private final Runnable carDataRefresh = new Runnable() {
        @Override
        public void run() {
            // Once stop clears running, the runnable returns without rescheduling itself, which
            // ends the loop.
            if (!running) return;
            ProbeStore.get().putSnapshot("oemCarDataRequest", requestCurrentCarData());
            requestHandler.postDelayed(this, CAR_DATA_REFRESH_MS);
        }
    };

    private JSONObject requestCurrentCarData() {
        JSONObject details = new JSONObject();
        ProbeUtils.put(details, "ts", ProbeStore.timestamp());
        Class<?> cls = canbusRemoteClass;
        // Both fields are copied into locals once, so a concurrent disconnect that nulls them
        // cannot change them halfway through this request.
        Object remote = canbusRemote;
        if (cls == null || remote == null) {
            ProbeUtils.put(details, "requested", false);
            ProbeUtils.put(details, "reason", "CAN service not connected");
            return details;
        }
        try {
            Integer profile = readRemoteInt(cls, remote, "canbus.id");
            ProbeUtils.put(details, "canbusId", profile);
            if (profile == null) {
                ProbeUtils.put(details, "requested", false);
                ProbeUtils.put(details, "reason", "CAN profile unavailable");
                return details;
            }
            // Only the low 16 bits select the profile; for example, a raw id of 0x00020003 becomes
            // 3.
            int id = profile & 0xFFFF;
            ProbeUtils.put(details, "profileId", id);
            // Profile 3 sends cmd 0x50 with value 0xFF, profile 2 sends value 0 alone; both target
            // the key "canbus.3", and any other profile sends nothing.
            if (id == 3) {
                sendCanbusCommand(cls, remote, 80, 255);
                ProbeUtils.put(details, "requested", true);
                ProbeUtils.put(details, "request", "canbus.3 cmd=0x50 value=0xFF");
            } else if (id == 2) {
                sendCanbusValue(cls, remote, 0);
                ProbeUtils.put(details, "requested", true);
                ProbeUtils.put(details, "request", "canbus.3 value=0");
            } else {
                ProbeUtils.put(details, "requested", false);
                ProbeUtils.put(details, "reason", "unsupported CAN profile");
            }
        } catch (Throwable t) {
            ProbeUtils.put(details, "requested", false);
            // Reflection wraps remote failures in InvocationTargetException, so the root cause
            // gives the more useful message.
            ProbeUtils.put(details, "error", rootMessage(t));
        }
        return details;
    }

    /**
     * A Bundle result is unwrapped to its "value" entry, or else the entry named after the key;
     * numbers convert directly and other values are parsed as trimmed text, so " 3 " gives 3 while
     * "abc" or a null result gives null.
     */
    private Integer readRemoteInt(Class<?> remoteClass, Object remote, String key) throws Exception {
        Method get = remoteClass.getMethod("get", String.class, Bundle.class);
        Object value = get.invoke(remote, key, new Bundle());
        if (value instanceof Bundle) {
            Bundle b = (Bundle) value;
            value = b.containsKey("value") ? b.get("value") : b.get(key);
        }
        if (value instanceof Number) return ((Number) value).intValue();
        if (value == null) return null;
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Sends cmd and value together in one Bundle through the remote's cmd method, always under the
     * key "canbus.3".
     */
    private void sendCanbusCommand(Class<?> remoteClass, Object remote, int cmd, int value) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putInt("cmd", cmd);
        bundle.putInt("value", value);
        Method cmdMethod = remoteClass.getMethod("cmd", String.class, Bundle.class);
        cmdMethod.invoke(remote, "canbus.3", bundle);
    }

    /**
     * Same call as sendCanbusCommand but the Bundle carries only a value, with no cmd entry.
     */
    private void sendCanbusValue(Class<?> remoteClass, Object remote, int value) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putInt("value", value);
        Method cmdMethod = remoteClass.getMethod("cmd", String.class, Bundle.class);
        cmdMethod.invoke(remote, "canbus.3", bundle);
    }

    /**
     * Each key gets its own item; a failure on one key is recorded on that item and the loop
     * continues, while failing to find the get method yields a single error item for the whole
     * list.
     */
    private JSONArray readInitialValues(Class<?> remoteClass, Object remote, String source) {
        JSONArray out = new JSONArray();
        try {
            Method get = remoteClass.getMethod("get", String.class, Bundle.class);
            for (String key : MONITOR_KEYS) {
                JSONObject item = new JSONObject();
                ProbeUtils.put(item, "key", key);
                try {
                    Object value = get.invoke(remote, key, new Bundle());
                    if (value instanceof Bundle) {
                        JSONObject bundleJson = ProbeUtils.bundleJson((Bundle) value);
                        ProbeUtils.put(item, "bundle", bundleJson);
                        feedInitialAccPower(source, key, bundleJson);
                        feedInitialCarMeasurement(source, key, bundleJson);
                    } else {
                        ProbeUtils.put(item, "value", String.valueOf(value));
                        // The "#initial" suffix on the source separates these one-time reads from
                        // callback updates, which use the plain source.
                        AccPowerGuard.get().observeRemoteValue(context, source + "#initial", key, value);
                        feedInitialCarMeasurement(source, key, value);
                    }
                } catch (Throwable t) {
                    ProbeUtils.put(item, "error", rootMessage(t));
                }
                out.put(item);
            }
        } catch (Throwable t) {
            JSONObject item = new JSONObject();
            ProbeUtils.put(item, "error", t.toString());
            out.put(item);
        }
        return out;
    }

    /**
     * The value is picked in order from "value", the key itself, "data", or the only entry of a
     * one-entry bundle; for example {"speed":42} yields value 42, while a bundle with several
     * other entries feeds nothing.
     */
    private void feedInitialCarMeasurement(String source, String key, JSONObject bundle) {
        if (bundle == null || !key.startsWith("canbus.")) return;
        JSONObject synthesized = new JSONObject();
        ProbeUtils.put(synthesized, "id", bundle.optString("id", key));
        if (bundle.has("value")) {
            ProbeUtils.put(synthesized, "value", bundle.opt("value"));
        } else if (bundle.has(key)) {
            ProbeUtils.put(synthesized, "value", bundle.opt(key));
        } else if (bundle.has("data")) {
            ProbeUtils.put(synthesized, "value", bundle.opt("data"));
        } else if (bundle.length() == 1) {
            // The length check above guarantees this iterator has exactly one key.
            String soleKey = bundle.keys().next();
            ProbeUtils.put(synthesized, "value", bundle.opt(soleKey));
        } else {
            return;
        }
        CarMeasurements.get().onRemoteUpdate(source + "#initial", synthesized);
    }

    /**
     * Overload for non-Bundle results, which uses the key as the id and skips nulls and keys
     * outside the "canbus." space.
     */
    private void feedInitialCarMeasurement(String source, String key, Object value) {
        if (!key.startsWith("canbus.") || value == null) return;
        JSONObject synthesized = new JSONObject();
        ProbeUtils.put(synthesized, "id", key);
        ProbeUtils.put(synthesized, "value", value);
        CarMeasurements.get().onRemoteUpdate(source + "#initial", synthesized);
    }

    private void registerCallbacks(ClassLoader loader, Class<?> remoteClass, Object remote, String source) throws Exception {
        Class<?> callbackClass = Class.forName(ICALLBACK, false, loader);
        Method register = remoteClass.getMethod("register", String[].class, callbackClass, boolean.class);
        IBinder callbackBinder = callbackBinder(source);
        // The proxy must be created with the APK's loader so that the ICallback interface it
        // implements is the same class register expects.
        Object callbackProxy = Proxy.newProxyInstance(loader, new Class[]{callbackClass}, new CallbackHandler(callbackBinder));
        // The same MONITOR_KEYS array used for the initial read is passed here, so callbacks cover
        // exactly the keys read at connect time.
        register.invoke(remote, MONITOR_KEYS, callbackProxy, true);
    }

    private IBinder callbackBinder(String source) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                try {
                    // INTERFACE_TRANSACTION is answered directly with the callback descriptor, so
                    // the service side sees this binder as an ICallback.
                    if (code == INTERFACE_TRANSACTION) {
                        reply.writeString(ICALLBACK_DESCRIPTOR);
                        return true;
                    }
                    if (code == CALLBACK_TRANSACTION_UPDATE) {
                        // The layout follows standard AIDL marshalling: interface token, then an
                        // int marker that is nonzero when a Bundle follows, then the Bundle
                        // itself.
                        data.enforceInterface(ICALLBACK_DESCRIPTOR);
                        Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                        JSONObject bundleJson = ProbeUtils.bundleJson(bundle);
                        JSONObject details = new JSONObject();
                        ProbeUtils.put(details, "source", source);
                        ProbeUtils.put(details, "bundle", bundleJson);
                        ProbeStore.get().putSnapshot("lastOemRemoteUpdate", details);
                        AccPowerGuard.get().observeRemoteBundle(context, source, bundleJson);
                        CanbusKeyTracker.onRemoteUpdate(source, bundleJson);
                        CarMeasurements.get().onRemoteUpdate(source, bundleJson);
                        CarSettingsAvailability.get().onRemoteUpdate(source, bundleJson);
                        MfaBridgeCandidate.get().onRemoteUpdate(source, bundleJson);
                        ProbeStore.get().addEvent("remote-update", source, "OEM remote callback update", details);
                        // Reply is null for one-way calls, which expect no answer.
                        if (reply != null) {
                            reply.writeNoException();
                        }
                        return true;
                    }
                } catch (Throwable t) {
                    // A failed update is logged as an event instead of propagating, then falls
                    // through to the default handler below.
                    JSONObject details = new JSONObject();
                    ProbeUtils.put(details, "source", source);
                    ProbeUtils.put(details, "error", t.toString());
                    ProbeStore.get().addEvent("remote-update", source, "OEM remote callback error", details);
                }
                return superOnTransact(code, data, reply, flags);
            }

            // Falls back to the default handling, treating any failure there as unhandled.
            private boolean superOnTransact(int code, Parcel data, Parcel reply, int flags) {
                try {
                    return super.onTransact(code, data, reply, flags);
                } catch (Throwable t) {
                    return false;
                }
            }
        };
    }

    /**
     * The whole bundle is passed first; then the single value under "value", or else under the
     * key's own name, is passed as a keyed value when present.
     */
    private void feedInitialAccPower(String source, String key, JSONObject bundleJson) {
        if (bundleJson == null) return;
        AccPowerGuard.get().observeRemoteBundle(context, source + "#initial", bundleJson);
        if (bundleJson.has("value")) {
            AccPowerGuard.get().observeRemoteValue(context, source + "#initial", key, bundleJson.opt("value"));
        } else if (bundleJson.has(key)) {
            AccPowerGuard.get().observeRemoteValue(context, source + "#initial", key, bundleJson.opt(key));
        }
    }

    private String sourceDir(String packageName) throws PackageManager.NameNotFoundException {
        // Returns the installed APK path used by the DexClassLoader; an unknown package throws
        // NameNotFoundException, which handleConnected records as the error.
        return context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.sourceDir;
    }

    private void appendStatus(JSONObject item) {
        // The lock covers both the append and the publish, so a snapshot is never taken while
        // another append is in progress.
        synchronized (statuses) {
            statuses.put(item);
            ProbeStore.get().putSnapshot("oemRemoteMonitor", statuses);
        }
    }

    private static String safeDescriptor(IBinder binder) {
        try {
            // Failures become a string so that an unreachable binder does not abort the connect
            // event.
            return binder == null ? "" : binder.getInterfaceDescriptor();
        } catch (Throwable t) {
            return "ERROR: " + t;
        }
    }

    private static String rootMessage(Throwable t) {
        Throwable cur = t;
        while (cur.getCause() != null) cur = cur.getCause();
        return cur.toString();
    }

    /**
     * Pairs a package name with the service component to bind; the package name also locates the
     * APK to load code from.
     */
    private static final class Target {
        final String packageName;
        final ComponentName component;

        Target(String packageName, String className) {
            this.packageName = packageName;
            this.component = new ComponentName(packageName, className);
        }
    }

    /**
     * Only the "com.car.canbus" entry drives the periodic CAN request; all four entries get
     * initial reads and callbacks.
     */
    private static final Target[] TARGETS = new Target[]{
            new Target("com.car.service", "app.RemoteService"),
            new Target("com.car.service.platform", "app.RemoteService"),
            new Target("com.car.canbus", "com.car.canbus.RemoteService"),
            new Target("com.car.uiservice", "app.RemoteService")
    };

    /**
     * Built once when the class loads and shared by every connection for both the initial read and
     * callback registration.
     */
    private static final String[] MONITOR_KEYS = buildMonitorKeys();

    private static String[] buildMonitorKeys() {
        // LinkedHashSet drops duplicates while keeping insertion order, so the array order matches
        // the order the keys are added.
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        addKeys(keys,
                "main.mcuAccState",
                "main.accState",
                "main.mcuOn",
                "radio.freq",
                "radio.freqInfo",
                "radio.band",
                "radio.channel",
                "radio.channelFreq",
                "radio.power",
                "radio.rdsText",
                "radio.rdsChannelText",
                "radio.psText",
                "radio.rdsRt",
                "radio.canbusRadioEanble",
                "main.appId",
                "main.audioPlayerId3Tilte",
                "main.audioPlayerId3Artist",
                "main.audioPlayerId3Album",
                "bt.phoneState",
                "bt.phoneName",
                "bt.phoneNumber",
                "bt.phoneType",
                "bt.hfp",
                "bt.id3Title",
                "bt.id3Artist",
                "bt.id3Album",
                "bt.playState",
                "canbus.id",
                "canbus.keyEvent",
                "canbus.tempOut",
                "canbus.outTempEnable",
                "canbus.canbusRadioEnable",
                "canbus.curSpeed",
                "canbus.engineSpeed",
                "canbus.doorBack",
                "canbus.doorEngine",
                "canbus.doorFL",
                "canbus.doorFR",
                "canbus.doorRL",
                "canbus.doorRR",
                "canbus.handbrakeStatus"
        );
        addRange(keys, "canbus.carinfo.cmd.", 1, 20);

        // The adjacent ranges from 0 to 181 form one unbroken run, "canbus.0" through
        // "canbus.181", followed by the sparser ids below.
        addRange(keys, "canbus.", 0, 29);
        addRange(keys, "canbus.", 30, 61);
        addRange(keys, "canbus.", 62, 76);
        addRange(keys, "canbus.", 77, 109);
        addRange(keys, "canbus.", 110, 129);
        addRange(keys, "canbus.", 130, 149);
        addRange(keys, "canbus.", 150, 177);
        addRange(keys, "canbus.", 178, 181);
        addRange(keys, "canbus.", 187, 188);
        addKeys(keys, "canbus.200");
        addKeys(keys, "canbus.207");
        addRange(keys, "canbus.", 219, 223);
        addRange(keys, "canbus.", 224, 234);
        addRange(keys, "canbus.", 235, 260);
        addRange(keys, "canbus.", 294, 295);
        addKeys(keys, "canbus.air.25", "canbus.air.47");

        // The prefix has no trailing dot, so this produces "canbus.rzc.carinfo0" through
        // "canbus.rzc.carinfo45".
        addRange(keys, "canbus.rzc.carinfo", 0, 45);
        return keys.toArray(new String[0]);
    }

    private static void addKeys(LinkedHashSet<String> keys, String... values) {
        for (String value : values) {
            keys.add(value);
        }
    }

    /**
     * Both bounds are inclusive; for example, 187 to 188 adds two keys, and a start above the end
     * adds nothing.
     */
    private static void addRange(LinkedHashSet<String> keys, String prefix, int start, int end) {
        for (int i = start; i <= end; i++) {
            keys.add(prefix + i);
        }
    }

    /**
     * Supplies the ICallback proxy: asBinder returns the hand-written Binder, which is what
     * register marshals to the service, so updates arrive through that Binder's onTransact rather
     * than through this handler.
     */
    private static final class CallbackHandler implements InvocationHandler {
        private final IBinder binder;

        CallbackHandler(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if ("asBinder".equals(name)) return binder;
            if ("toString".equals(name)) return "TiguanMfaProbeOemCallback";
            if ("hashCode".equals(name)) return System.identityHashCode(proxy);
            // Equality is by identity with the proxy itself, consistent with the identity hash
            // code above; any other method returns null.
            if ("equals".equals(name)) return proxy == (args != null ? args[0] : null);
            return null;
        }
    }
}
