/*
 * Watches the System, Global and Secure settings tables. On any change beneath them, it re-reads
 * the fixed key set through McuCanScanner.directSettings and records the result in ProbeStore as
 * the latest snapshot and as an event. start registers one observer for all three tables and stop
 * unregisters it; the observer field makes repeated calls do nothing.
 */
package gr.a33.tiguanmfaprobe;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;

final class McuSettingsObserver {
    private final Context context;
    private ContentObserver observer;

    McuSettingsObserver(Context context) {
        this.context = context.getApplicationContext();
    }

    void start() {
        if (observer != null) return;
        // The Handler on the main Looper means onChange, and the settings reads it performs, run
        // on the main thread.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                JSONObject data = new JSONObject();
                ProbeUtils.put(data, "selfChange", selfChange);
                ProbeUtils.put(data, "uri", uri == null ? null : uri.toString());
                ProbeUtils.put(data, "directSettings", McuCanScanner.directSettings(context));
                ProbeStore.get().putSnapshot("lastSettingsChange", data);
                ProbeStore.get().addEvent("settings", "observer", "settings changed", data);
            }
        };
        // Passing true also watches descendant URIs, so a change to any single setting fires
        // onChange with that setting's URI.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
        context.getContentResolver().registerContentObserver(Settings.Global.CONTENT_URI, true, observer);
        context.getContentResolver().registerContentObserver(Settings.Secure.CONTENT_URI, true, observer);
        ProbeStore.get().addEvent("settings", "observer", "registered settings observer");
    }

    void stop() {
        if (observer == null) return;
        try {
            // The exception is swallowed so stop always clears the field and a later start can
            // register again.
            context.getContentResolver().unregisterContentObserver(observer);
        } catch (Exception ignored) {
        }
        observer = null;
    }
}
