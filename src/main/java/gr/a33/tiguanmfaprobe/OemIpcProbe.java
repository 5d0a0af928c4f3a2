/*
 * Looks for OEM car services and content providers on the device and records what it finds in
 * ProbeStore. start first queries each listed provider URI, storing its columns and up to five
 * rows, then binds to each listed service. Each bind attempt and each later connect or disconnect
 * callback is appended to one shared status array, which is republished whole after every append.
 * stop unbinds every connection that start recorded. The bound services are only pinged and asked
 * for their interface descriptor.
 */
package gr.a33.tiguanmfaprobe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class OemIpcProbe {
    /**
     * One package appears with three components, and each is bound and reported separately.
     */
    private static final ComponentName[] SERVICES = new ComponentName[] {
            new ComponentName("com.car.service", "app.RemoteService"),
            new ComponentName("com.car.service.platform", "app.RemoteService"),
            new ComponentName("com.car.canbus", "com.car.canbus.RemoteService"),
            new ComponentName("com.car.uiservice", "app.RemoteService"),
            new ComponentName("com.car.bt", "com.car.bt.app.ActionService"),
            new ComponentName("com.car.music", "com.car.music.app.ActionService"),
            new ComponentName("com.car.music", "com.car.music.app.MusicService"),
            new ComponentName("com.car.music", "com.car.music.base.player.PlayerService")
    };

    /**
     * Queried at the root path with no projection, so every column the provider returns is listed.
     */
    private static final String[] PROVIDERS = new String[] {
            "content://com.car.service.provider/",
            "content://com.car.service.platform.provider/",
            "content://BtDBProvider/"
    };

    /**
     * The application context, so binds outlive any single Activity and must be released with
     * stop.
     */
    private final Context context;
    private final List<ServiceConnection> connections = new ArrayList<>();
    /**
     * Append-only; reconnects and repeated start calls add entries, with the latest at the end.
     */
    private JSONArray serviceStatus = new JSONArray();

    OemIpcProbe(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Provider queries run on the calling thread before any bind; the bind results arrive later
     * through callbacks.
     */
    void start() {
        probeProviders();
        for (ComponentName name : SERVICES) {
            bind(name);
        }
    }

    /**
     * Errors are swallowed so one failed unbind doesn't stop the rest.
     */
    void stop() {
        for (ServiceConnection connection : connections) {
            try {
                context.unbindService(connection);
            } catch (Exception ignored) {
            }
        }
        connections.clear();
    }

    private void bind(ComponentName name) {
        JSONObject item = new JSONObject();
        ProbeUtils.put(item, "component", name.flattenToShortString());
        Intent intent = new Intent();
        intent.setComponent(name);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                JSONObject status = new JSONObject();
                ProbeUtils.put(status, "component", name.flattenToShortString());
                ProbeUtils.put(status, "connected", true);
                // A null binder reports false instead of throwing.
                ProbeUtils.put(status, "alive", service != null && service.isBinderAlive());
                ProbeUtils.put(status, "ping", safePing(service));
                ProbeUtils.put(status, "descriptor", safeDescriptor(service));
                appendServiceStatus(status);
                // The whole array is republished so readers see every entry so far.
                ProbeStore.get().putSnapshot("oemIpcServices", serviceStatus);
                ProbeStore.get().addEvent("ipc", name.flattenToShortString(), "OEM service connected", status);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                JSONObject status = new JSONObject();
                ProbeUtils.put(status, "component", name.flattenToShortString());
                ProbeUtils.put(status, "connected", false);
                appendServiceStatus(status);
                ProbeStore.get().putSnapshot("oemIpcServices", serviceStatus);
                ProbeStore.get().addEvent("ipc", name.flattenToShortString(), "OEM service disconnected", status);
            }
        };
        try {
            // The connection is kept even when bindService returns false, so stop still tries to
            // unbind it. A connection whose bind threw is not kept.
            boolean started = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            connections.add(connection);
            ProbeUtils.put(item, "bindStarted", started);
        } catch (Exception e) {
            ProbeUtils.put(item, "bindError", e.toString());
        }
        appendServiceStatus(item);
        ProbeStore.get().putSnapshot("oemIpcServices", serviceStatus);
    }

    /**
     * Synchronized because the bind step and the service callbacks both append to the same array.
     */
    private synchronized void appendServiceStatus(JSONObject item) {
        serviceStatus.put(item);
    }

    private static String safeDescriptor(IBinder binder) {
        if (binder == null) {
            return "";
        }
        try {
            return binder.getInterfaceDescriptor();
        } catch (Exception e) {
            return "ERROR: " + e;
        }
    }

    /**
     * Returns a Boolean on success, false for null, or error text, so the "ping" field may be a
     * boolean or a string.
     */
    private static Object safePing(IBinder binder) {
        if (binder == null) {
            return false;
        }
        try {
            return binder.pingBinder();
        } catch (Exception e) {
            return "ERROR: " + e;
        }
    }

    private void probeProviders() {
        JSONArray result = new JSONArray();
        for (String uriText : PROVIDERS) {
            JSONObject item = new JSONObject();
            ProbeUtils.put(item, "uri", uriText);
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(Uri.parse(uriText), null, null, null, null);
                ProbeUtils.put(item, "queryOk", cursor != null);
                if (cursor != null) {
                    JSONArray columns = new JSONArray();
                    for (String column : cursor.getColumnNames()) {
                        columns.put(column);
                    }
                    ProbeUtils.put(item, "columns", columns);
                    JSONArray rows = new JSONArray();
                    int count = 0;
                    // The count is checked after moveToNext, so the cursor moves once past the
                    // fifth row before stopping; at most five rows are stored.
                    while (cursor.moveToNext() && count < 5) {
                        JSONObject row = new JSONObject();
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            ProbeUtils.put(row, cursor.getColumnName(i), cursorValue(cursor, i));
                        }
                        rows.put(row);
                        count++;
                    }
                    ProbeUtils.put(item, "rows", rows);
                }
            } catch (Exception e) {
                ProbeUtils.put(item, "queryError", e.toString());
            } finally {
                // Closed on both success and error.
                if (cursor != null) {
                    cursor.close();
                }
            }
            result.put(item);
        }
        ProbeStore.get().putSnapshot("oemIpcProviders", result);
        // The event body is empty; the results live only in the snapshot.
        ProbeStore.get().addEvent("ipc", "providers", "OEM providers probed", new JSONObject());
    }

    /**
     * Integers come back as long and blobs as their length, for example "blob[16]". A read error
     * becomes text, so one bad column doesn't drop the row.
     */
    private static Object cursorValue(Cursor cursor, int index) {
        try {
            switch (cursor.getType(index)) {
                case Cursor.FIELD_TYPE_NULL:
                    return JSONObject.NULL;
                case Cursor.FIELD_TYPE_INTEGER:
                    return cursor.getLong(index);
                case Cursor.FIELD_TYPE_FLOAT:
                    return cursor.getDouble(index);
                case Cursor.FIELD_TYPE_BLOB:
                    return "blob[" + cursor.getBlob(index).length + "]";
                case Cursor.FIELD_TYPE_STRING:
                default:
                    return cursor.getString(index);
            }
        } catch (Exception e) {
            return "ERROR: " + e;
        }
    }
}
