package gr.a33.tiguanmfaprobe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes the dashboard (MFA) source as one OEM command through the CAN service's IRemote, bound
 * and loaded from the com.car.canbus APK. Called on MfaAutoSourceBridge's write thread, never on
 * the main thread, because it waits for the bind.
 */
final class OemMfaWriter {
    private static final String MFA_SOURCE_KEY = "canbus.mfaSource";
    private static final String CANBUS_PACKAGE = "com.car.canbus";
    private static final ComponentName CANBUS_SERVICE = new ComponentName(CANBUS_PACKAGE, "com.car.canbus.RemoteService");
    private static final long BIND_TIMEOUT_MS = 1800L;

    private OemMfaWriter() {
    }

    static JSONObject runAutoSource(Context context, JSONObject candidate, String mode, String reason) {
        JSONObject report = new JSONObject();
        Bundle bundle = sourceBundle(candidate == null ? new JSONObject() : candidate, mode);
        ProbeUtils.put(report, "mode", mode);
        ProbeUtils.put(report, "reason", reason);
        ProbeUtils.put(report, "key", MFA_SOURCE_KEY);
        ProbeUtils.put(report, "bundle", ProbeUtils.bundleJson(bundle));
        ProbeUtils.put(report, "component", CANBUS_SERVICE.flattenToShortString());
        ProbeUtils.put(report, "ts", ProbeStore.timestamp());
        Context app = context.getApplicationContext();
        CountDownLatch latch = new CountDownLatch(1);
        IBinder[] binderRef = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) {
                binderRef[0] = service;
                latch.countDown();
            }
            @Override public void onServiceDisconnected(ComponentName name) { latch.countDown(); }
        };
        try {
            boolean bound = app.bindService(new Intent().setComponent(CANBUS_SERVICE), connection, Context.BIND_AUTO_CREATE);
            if (!bound || !latch.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS) || binderRef[0] == null) {
                ProbeUtils.put(report, "error", "bind timeout/no binder");
                return report;
            }
            String sourceDir = app.getPackageManager().getPackageInfo(CANBUS_PACKAGE, 0).applicationInfo.sourceDir;
            File optimized = new File(app.getCodeCacheDir(), "mfa-writer");
            if (!optimized.exists()) optimized.mkdirs();
            DexClassLoader loader = new DexClassLoader(sourceDir, optimized.getAbsolutePath(), null, app.getClassLoader());
            Class<?> stub = Class.forName("com.car.ipc.IRemote$Stub", false, loader);
            Class<?> iface = Class.forName("com.car.ipc.IRemote", false, loader);
            Object remote = stub.getMethod("asInterface", IBinder.class).invoke(null, binderRef[0]);
            iface.getMethod("cmd", String.class, Bundle.class).invoke(remote, MFA_SOURCE_KEY, bundle);
            ProbeUtils.put(report, "ok", true);
        } catch (Throwable t) {
            Throwable cur = t;
            while (cur.getCause() != null) cur = cur.getCause();
            ProbeUtils.put(report, "error", cur.toString());
        } finally {
            try { app.unbindService(connection); } catch (Throwable ignored) {}
        }
        return report;
    }

    /**
     * The lines come from the candidate's priority entry for the mode, else from the mode's own
     * section, else they are the mode's name. Radio also carries its band and raw frequency.
     */
    private static Bundle sourceBundle(JSONObject candidate, String mode) {
        JSONObject lines = candidate.optJSONObject(mode);
        JSONArray priority = candidate.optJSONArray("priority");
        for (int i = 0; priority != null && i < priority.length(); i++) {
            JSONObject entry = priority.optJSONObject(i);
            if (entry != null && mode.equals(entry.optString("mode"))) {
                lines = entry;
                break;
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("mode", mode);
        bundle.putString("line1", lines == null ? mode : lines.optString("mfaLine1", mode));
        bundle.putString("line2", lines == null ? mode : lines.optString("mfaLine2", mode));
        if ("radio".equals(mode)) {
            JSONObject radio = candidate.optJSONObject("radio");
            bundle.putInt("band", radio == null ? 0 : radio.optInt("band", 0));
            bundle.putInt("freq", radio == null ? 0 : radio.optInt("freqRaw", 0));
        }
        return bundle;
    }
}
