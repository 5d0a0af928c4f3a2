package gr.a33.tiguanmfaprobe;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * Process-wide singleton running the person guard: on its own thread, every intervalMs until the
 * given seconds pass or stopGuard, it runs PersonDetector on the newest captured screen frame and
 * sounds PersonAlarmController's alarm when a person is found.
 */
final class PersonDetectionController {
    private static final PersonDetectionController INSTANCE = new PersonDetectionController();

    private Context context;
    private Thread thread;
    /**
     * Bumped by every start and stop, so a guard thread that is no longer current ends.
     */
    private int generation;
    private boolean running;
    private int seconds;
    private int intervalMs;
    private float threshold;
    private boolean alarm;
    private int volumePercent;
    private boolean manual;
    private int frames;
    private int missedFrames;
    private int personFrames;
    private int alarmsPlayed;
    private JSONObject lastResult;
    private JSONObject lastAlarm;

    private PersonDetectionController() {
    }

    static PersonDetectionController get() {
        return INSTANCE;
    }

    synchronized boolean isGuardRunning() {
        return running;
    }

    synchronized void startGuard(Context context, int seconds, int intervalMs, float threshold, boolean alarm,
            int volumePercent, boolean manual) {
        if (running) stopGuard(context);
        this.context = context.getApplicationContext();
        this.seconds = seconds;
        this.intervalMs = intervalMs;
        this.threshold = threshold;
        this.alarm = alarm;
        this.volumePercent = volumePercent;
        this.manual = manual;
        frames = 0;
        missedFrames = 0;
        personFrames = 0;
        alarmsPlayed = 0;
        lastResult = null;
        lastAlarm = null;
        running = true;
        int current = ++generation;
        Context app = this.context;
        thread = new Thread(() -> runGuard(app, current), "probe-person-guard");
        thread.start();
        JSONObject status = publish();
        ProbeStore.get().addEvent("person-detection", "guard", "person guard started", status);
    }

    synchronized void stopGuard(Context context) {
        if (!running) return;
        running = false;
        generation++;
        if (thread != null) thread.interrupt();
        thread = null;
        JSONObject status = publish();
        ProbeStore.get().addEvent("person-detection", "guard", "person guard stopped", status);
    }

    private void runGuard(Context app, int current) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (isCurrent(current) && System.currentTimeMillis() < end) {
            Bitmap frame = MediaProjectionCaptureController.latestFrame();
            if (frame == null) {
                synchronized (this) {
                    missedFrames++;
                }
            } else {
                JSONObject result = PersonDetector.get().detect(app, frame, threshold);
                frame.recycle();
                boolean person = result.optInt("personCount", 0) > 0;
                JSONObject played = person && alarm ? PersonAlarmController.play(app, volumePercent) : null;
                synchronized (this) {
                    if (current != generation) return;
                    frames++;
                    lastResult = result;
                    if (person) personFrames++;
                    if (played != null) lastAlarm = played;
                    if (played != null && played.optBoolean("played", false)) alarmsPlayed++;
                }
                if (person) ProbeStore.get().addEvent("person-detection", "guard", "person found", result);
            }
            synchronized (this) {
                if (current != generation) return;
                publish();
            }
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                return;
            }
        }
        synchronized (this) {
            if (current != generation) return;
            running = false;
            thread = null;
            JSONObject status = publish();
            ProbeStore.get().addEvent("person-detection", "guard", "person guard finished", status);
        }
    }

    private synchronized boolean isCurrent(int current) {
        return current == generation;
    }

    private JSONObject publish() {
        JSONObject out = new JSONObject();
        ProbeUtils.put(out, "running", running);
        ProbeUtils.put(out, "seconds", seconds);
        ProbeUtils.put(out, "intervalMs", intervalMs);
        ProbeUtils.put(out, "threshold", threshold);
        ProbeUtils.put(out, "alarm", alarm);
        ProbeUtils.put(out, "volumePercent", volumePercent);
        ProbeUtils.put(out, "manual", manual);
        ProbeUtils.put(out, "frames", frames);
        ProbeUtils.put(out, "missedFrames", missedFrames);
        ProbeUtils.put(out, "personFrames", personFrames);
        ProbeUtils.put(out, "alarmsPlayed", alarmsPlayed);
        ProbeUtils.put(out, "lastResult", lastResult);
        ProbeUtils.put(out, "lastAlarm", lastAlarm);
        ProbeUtils.put(out, "detector", context == null ? null : PersonDetector.get().status(context));
        ProbeStore.get().putSnapshot("personDetection", out);
        return out;
    }
}
