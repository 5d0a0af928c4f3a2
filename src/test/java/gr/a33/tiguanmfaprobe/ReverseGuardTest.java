/*
 * Checks the guard that runs person detection on captured screen frames while
 * com.car.avm/.AvmActivity is in the foreground. Each test moves the foreground by writing
 * HeadUnit's device file and pushes synthetic frames into MediaProjectionCaptureController. It
 * then polls the ProbeStore snapshots "reversePersonGuard" and "personDetection" while the main
 * looper runs. setUp starts from the launcher with overscan running, and tearDown stops overscan,
 * the guard and capture.
 */
package gr.a33.tiguanmfaprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;

import com.car.HeadUnit;

import java.time.Duration;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReverseGuardTest {
    /**
     * The test sets these streams to 2, 3 and 4, expects the alarm to raise them to maximum, and
     * expects them restored afterwards.
     */
    private static final int[] STREAMS = {AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM, AudioManager.STREAM_ACCESSIBILITY};
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private PerAppOverscanController overscan;

    @Before
    public void setUp() throws Exception {
        HeadUnit.showForeground("com.android.launcher3/.Launcher");
        overscan = new PerAppOverscanController(app);
        overscan.start();
    }

    @After
    public void tearDown() {
        overscan.stop();
        PersonDetectionController.get().stopGuard(app);
        MediaProjectionCaptureController.stop();
    }

    private static JSONObject snapshot(String name) {
        return ProbeStore.get().snapshotsCopy().optJSONObject(name);
    }

    /**
     * Gives up after 8000 ms, moving the main looper 10 ms per step. The snapshot must exist
     * before the predicate is tried.
     */
    private static boolean waitFor(String snapshot, Predicate<JSONObject> done) {
        return HeadUnit.idleUntil(() -> snapshot(snapshot) != null && done.test(snapshot(snapshot)), 8000);
    }

    private static Bitmap frame(int figureWidth, int figureHeight) {
        Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        for (int y = 40; y < 40 + figureHeight; y++) {
            for (int x = 300; x < 300 + figureWidth; x++) frame.setPixel(x, y, Color.RED);
        }
        return frame;
    }

    @Test
    public void guardFindsThePersonSoundsTheAlarmAndStopsWhenReverseEnds() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((MainActivity) activity).screenCapture.performClick();
        // Answering the consent request with RESULT_OK and HeadUnit's consent intent is what turns
        // capture on.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, HeadUnit.screenCaptureConsent());
        assertTrue(MediaProjectionCaptureController.isEnabled());
        for (int i = 0; i < STREAMS.length; i++) audio.setStreamVolume(STREAMS[i], 2 + i, 0);

        JSONObject before = snapshot("reversePersonGuard");
        // The counts are compared as deltas, so values already recorded don't matter. If there is
        // no snapshot yet, the count is 0.
        int starts = before == null ? 0 : before.getInt("startCount");
        int stops = before == null ? 0 : before.getInt("stopCount");
        // The 8x30 figure is expected to be detected but rejected, which gives 0 persons and no
        // alarm.
        MediaProjectionCaptureController.onFrame(frame(8, 30));
        HeadUnit.showForeground("com.car.avm/.AvmActivity");
        assertTrue(waitFor("personDetection", p -> p.optBoolean("running") && p.optInt("frames") > 0));
        JSONObject guard = snapshot("reversePersonGuard");
        assertEquals(starts + 1, guard.getInt("startCount"));
        assertTrue(guard.getBoolean("guardRunning"));
        JSONObject small = snapshot("personDetection").getJSONObject("lastResult");
        assertEquals(0, small.getInt("personCount"));
        assertEquals(1, small.getJSONArray("rejectedPersonDetections").length());
        assertEquals(0, snapshot("personDetection").getInt("alarmsPlayed"));

        MediaProjectionCaptureController.onFrame(frame(100, 200));
        assertTrue(waitFor("personDetection", p -> p.optInt("alarmsPlayed") == 1));
        // A frame with no red pixel follows at once, but lastResult is expected still to report
        // one person.
        MediaProjectionCaptureController.onFrame(frame(0, 0));
        assertEquals(1, snapshot("personDetection").getJSONObject("lastResult").getInt("personCount"));
        for (int stream : STREAMS) assertEquals(audio.getStreamMaxVolume(stream), audio.getStreamVolume(stream));

        HeadUnit.showForeground("com.android.launcher3/.Launcher");
        assertTrue(waitFor("reversePersonGuard", g -> !g.optBoolean("guardRunning", true)));
        assertEquals(stops + 1, snapshot("reversePersonGuard").getInt("stopCount"));
        // After the guard stops, 5.2 s of looper time pass before the volumes are expected back at
        // 2, 3 and 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5200));
        for (int i = 0; i < STREAMS.length; i++) assertEquals(2 + i, audio.getStreamVolume(STREAMS[i]));
    }

    @Test
    public void noGuardWithoutCaptureAndNoAlarmDuringACall() throws Exception {
        HeadUnit.showForeground("com.car.avm/.AvmActivity");
        // Capture is off here, so the camera app must not start the guard. Waiting for
        // lastForeground shows that the guard saw the change first.
        assertTrue(waitFor("reversePersonGuard", g -> g.optString("lastForeground").contains("com.car.avm")));
        assertFalse(snapshot("reversePersonGuard").getBoolean("guardRunning"));
        assertFalse(PersonDetectionController.get().isGuardRunning());

        // In call audio mode, a person frame must yield an alarm decision that is not played.
        audio.setMode(AudioManager.MODE_IN_CALL);
        MediaProjectionCaptureController.start(app, Activity.RESULT_OK, HeadUnit.screenCaptureConsent());
        MediaProjectionCaptureController.onFrame(frame(100, 200));
        assertTrue(waitFor("personDetection", p -> p.optJSONObject("lastAlarm") != null
                && "call audio active".equals(p.optJSONObject("lastAlarm").optString("reason"))));
        assertFalse(snapshot("personDetection").getJSONObject("lastAlarm").getBoolean("played"));
        assertEquals(0, snapshot("personDetection").getInt("alarmsPlayed"));
    }
}
