/*
 * Stand-in for the car head unit's OEM side, for tests and runs under Robolectric. It installs
 * the OEM packages, answers bindService on each OEM service component with an IRemote, holds a
 * value per key, and on set(key, value) stores the value and sends {id: key, value} to every
 * callback registered for that key. canbus.* keys are served by com.car.canbus's RemoteService,
 * every other key by com.car.service's. It keeps the commands it received (IRemote.cmd and
 * ApiMain.cmd) in order, and serves its values as rows of content://com.car.service.provider/.
 * Test class path only: not the OEM's code.
 */
package com.car;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;

import com.car.ipc.ICallback;
import com.car.ipc.IRemote;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

public final class HeadUnit {
    private static final String[] PACKAGES = {"com.car.service", "com.car.service.platform", "com.car.canbus",
            "com.car.uiservice", "com.car.bt", "com.car.music"};
    private static final ComponentName MAIN_SERVICE = new ComponentName("com.car.service", "app.RemoteService");
    private static final ComponentName CANBUS_SERVICE = new ComponentName("com.car.canbus", "com.car.canbus.RemoteService");
    private static final ComponentName[] SERVICES = {MAIN_SERVICE, CANBUS_SERVICE,
            new ComponentName("com.car.service.platform", "app.RemoteService"),
            new ComponentName("com.car.uiservice", "app.RemoteService"),
            new ComponentName("com.car.bt", "com.car.bt.app.ActionService"),
            new ComponentName("com.car.music", "com.car.music.app.ActionService"),
            new ComponentName("com.car.music", "com.car.music.app.MusicService"),
            new ComponentName("com.car.music", "com.car.music.base.player.PlayerService")};
    private static HeadUnit current;

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<IBinder>> callbacks = new LinkedHashMap<>();
    private final List<Command> commands = new ArrayList<>();

    /** One command the head unit received. */
    public static final class Command {
        public final String via;
        public final String component;
        public final String key;
        public final Bundle args;

        Command(String via, String component, String key, Bundle args) {
            this.via = via;
            this.component = component;
            this.key = key;
            this.args = args;
        }
    }

    public HeadUnit(Application app) {
        current = this;
        for (String packageName : PACKAGES) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            info.applicationInfo.sourceDir = new File(app.getCacheDir(), packageName + ".apk").getAbsolutePath();
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        for (ComponentName service : SERVICES) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(service), service, new Remote(service));
        }
        Robolectric.setupContentProvider(Provider.class, "com.car.service.provider");
    }

    public static HeadUnit current() {
        return current;
    }

    public void set(String key, Object value) {
        synchronized (this) {
            values.put(key, value);
        }
        send(bundle(key, value));
    }

    /** A steering key as the CAN box sends it: {id: canbus.keyEvent, value: key, action}. */
    public void key(int keyNumber, int action) {
        Bundle update = bundle("canbus.keyEvent", keyNumber);
        update.putInt("action", action);
        send(update);
    }

    public synchronized List<Command> commands(String key) {
        List<Command> out = new ArrayList<>();
        for (Command command : commands) {
            if (command.key.equals(key)) out.add(command);
        }
        return out;
    }

    public synchronized void record(String via, String component, String key, Bundle args) {
        commands.add(new Command(via, component, key, args));
    }

    /**
     * A file of the device folder that the shell stand-ins in stubs/bin read and write:
     * foreground, wm.log and screen.png.
     */
    public static File deviceFile(String name) {
        String dir = System.getenv("PROBE_DEVICE_DIR");
        File file = new File(dir == null ? "target/device" : dir, name);
        file.getParentFile().mkdirs();
        return file;
    }

    /** Brings the package/activity to the front, as dumpsys then reports it. */
    public static void showForeground(String component) throws IOException {
        Files.write(deviceFile("foreground").toPath(), (component + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The system's answer to a screen-capture consent request that the user accepted: a data
     * Intent carrying a MediaProjection binder whose checks all pass.
     */
    public static Intent screenCaptureConsent() {
        Binder binder = new Binder();
        Object projection = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) return binder;
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return true;
                    if (type == int.class) return 0;
                    return type == long.class ? 0L : null;
                });
        binder.attachInterface((IInterface) projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(extras);
    }

    /** Runs the main looper until done holds, as the device's main thread would meanwhile. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        for (long waited = 0; !done.getAsBoolean(); waited += 10L) {
            if (waited > timeoutMs) return false;
            // The looper's clock moves with the real time the worker threads spend.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10L));
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    private void send(Bundle update) {
        List<IBinder> targets;
        synchronized (this) {
            targets = new ArrayList<>(callbacks.getOrDefault(update.getString("id"), new ArrayList<>()));
        }
        for (IBinder target : targets) {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken(ICallback.DESCRIPTOR);
                data.writeInt(1);
                update.writeToParcel(data, 0);
                target.transact(ICallback.TRANSACTION_UPDATE, data, null, IBinder.FLAG_ONEWAY);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                data.recycle();
            }
        }
    }

    private static Bundle bundle(String key, Object value) {
        Bundle out = new Bundle();
        out.putString("id", key);
        if (value instanceof Integer) {
            out.putInt("value", (Integer) value);
        } else {
            out.putString("value", String.valueOf(value));
        }
        return out;
    }

    private static boolean serves(ComponentName service, String key) {
        return service.equals(key.startsWith("canbus.") ? CANBUS_SERVICE : MAIN_SERVICE);
    }

    private final class Remote extends IRemote.Stub {
        private final ComponentName service;

        Remote(ComponentName service) {
            this.service = service;
        }

        @Override
        public Bundle get(String key, Bundle args) {
            synchronized (HeadUnit.this) {
                return serves(service, key) && values.containsKey(key) ? bundle(key, values.get(key)) : null;
            }
        }

        @Override
        public void cmd(String key, Bundle args) {
            record("IRemote.cmd", service.flattenToShortString(), key, args);
        }

        @Override
        public void register(String[] keys, ICallback callback, boolean notify) {
            synchronized (HeadUnit.this) {
                for (String key : keys) {
                    if (serves(service, key)) callbacks.computeIfAbsent(key, k -> new ArrayList<>()).add(callback.asBinder());
                }
            }
        }
    }

    /** content://com.car.service.provider/: the head unit's values as key/value rows. */
    public static final class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
            synchronized (current) {
                for (Map.Entry<String, Object> entry : current.values.entrySet()) {
                    cursor.addRow(new Object[]{entry.getKey(), String.valueOf(entry.getValue())});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
