/*
 * Runs the probe as a started foreground service whose lifetime bounds every collector. onCreate
 * first posts an ongoing low-importance notification and calls startForeground, then marks the
 * store "running", initialises the history store, and creates and starts five owned components.
 * After that it initialises the source bridge and steering controller singletons, records a guard
 * snapshot, and launches a one-off system scan on its own thread. onDestroy stops the owned
 * components in the reverse of their start order, stops the guard and capture controllers, parks
 * the two singletons, and only then marks the store "stopped". The service cannot be bound.
 */
package gr.a33.tiguanmfaprobe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The foreground service that owns the probe: it creates the collectors, monitors and controllers
 * on create and stops them on destroy. Declared with the mediaProjection type, so screen capture
 * can run while it does.
 */
public final class ProbeService extends Service {
    private static final String CHANNEL_ID = "probe";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Each of these is assigned and started once in onCreate and stopped once in onDestroy, which
     * reads them without null checks.
     */
    private McuBroadcastCollector broadcastCollector;
    private McuSettingsObserver settingsObserver;
    private OemIpcProbe ipcProbe;
    private OemRemoteMonitor remoteMonitor;
    private PerAppOverscanController overscanController;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // The channel has to exist before the notification that names CHANNEL_ID is built and
        // posted.
        notifications.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.probe_notification_title))
                .setContentText(getString(R.string.probe_notification_text))
                .setOngoing(true)
                .build();
        // The service becomes foreground before any collector starts, so the notification is up
        // for as long as work runs.
        startForeground(NOTIFICATION_ID, notification);

        ProbeStore.get().setStatus("running");
        // The history store is initialised before any collector is created.
        CanHistoryStore.get().init(this);
        broadcastCollector = new McuBroadcastCollector(this);
        broadcastCollector.start();
        settingsObserver = new McuSettingsObserver(this);
        settingsObserver.start();
        ipcProbe = new OemIpcProbe(this);
        ipcProbe.start();
        remoteMonitor = new OemRemoteMonitor(this);
        remoteMonitor.start();
        overscanController = new PerAppOverscanController(this);
        overscanController.start();
        MfaAutoSourceBridge.get().init(this);
        SteeringButtonActionController.get().init(this);
        ReversePersonGuardController.get().putStatusSnapshot();
        // The scan runs on a named background thread, so onCreate, which runs on the main thread,
        // returns without waiting for it.
        new Thread(() -> SystemScanner.scan(this), "probe-system-scan").start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is never read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The five owned components stop in exact reverse of their start order: overscan, remote
        // monitor, IPC probe, settings observer, broadcast collector.
        overscanController.stop();
        remoteMonitor.stop();
        ipcProbe.stop();
        settingsObserver.stop();
        broadcastCollector.stop();
        ReversePersonGuardController.get().stop(this);
        MediaProjectionCaptureController.stop();
        // The singletons are parked rather than dropped; tests read a "parked" flag of true after
        // destroy.
        MfaAutoSourceBridge.get().park();
        SteeringButtonActionController.get().park();
        // Status changes only after all teardown, so "stopped" means every step above has already
        // run.
        ProbeStore.get().setStatus("stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
