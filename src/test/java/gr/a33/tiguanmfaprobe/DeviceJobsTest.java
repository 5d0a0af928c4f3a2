/*
 * Robolectric tests of three device-facing jobs, each run against files and state kept by the
 * HeadUnit fake. The overscan test checks that PerAppOverscanController writes wm overscan
 * commands that follow the foreground app, and that it leaves the policy_control setting in an
 * expected form. The steering test checks that a key is learned as the view key only when it opens
 * the phone tab. The camera test writes screenshots for the fake to serve and checks that
 * ReverseCameraVisibilityTest tells a picture, a black screen and no screenshot apart. Each test
 * stops or parks what it started in a finally block.
 */
package gr.a33.tiguanmfaprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;

import com.car.HeadUnit;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String wmLog() throws Exception {
        File log = HeadUnit.deviceFile("wm.log");
        // A missing log reads as "", so a check made before any wm command has run sees an empty
        // string.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static JSONObject snapshot(String name) {
        return ProbeStore.get().snapshotsCopy().optJSONObject(name);
    }

    @Test
    public void overscanFollowsTheForegroundApp() throws Exception {
        new HeadUnit(app);
        // Reporting ACC on keeps AccPowerGuard from blocking the controllers' work;
        // McuBroadcastTest shows that a value of 0 blocks it.
        AccPowerGuard.get().observeRemoteValue(app, "test", "main.mcuAccState", 1);
        MfaAutoSourceBridge.get().init(app);
        // The log is deleted so the exact-content assertion below sees only the commands from this
        // run.
        HeadUnit.deviceFile("wm.log").delete();
        HeadUnit.showForeground("com.zonewalker.acar/.MainActivity");
        // The navigation rule is set in advance; after the run it must still be there, followed by
        // an immersive.status entry for one package.
        Settings.Global.putString(app.getContentResolver(), "policy_control", "immersive.navigation=*");
        PerAppOverscanController controller = new PerAppOverscanController(app);
        controller.start();
        try {
            // The reset has to be written during start itself, because this check runs without
            // idling the looper.
            assertEquals("overscan reset\n", wmLog());
            assertTrue(HeadUnit.idleUntil(() -> {
                try {
                    // The first foreground app is expected to get a bottom inset of 30.
                    return wmLog().contains("overscan 0,0,0,30");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, 8000));
            HeadUnit.showForeground("com.google.android.youtube/.WatchWhileActivity");
            assertTrue(HeadUnit.idleUntil(() -> {
                JSONObject bridge = snapshot("mfaAutoSourceBridge");
                try {
                    // Switching apps must append a reset right after the inset and let the bridge
                    // see the new package; both are polled together.
                    return wmLog().endsWith("overscan 0,0,0,30\noverscan reset\n") && bridge != null
                            && "com.google.android.youtube".equals(bridge.optString("foregroundPackage"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, 8000));
        } finally {
            // Stopping and parking in finally keeps a failed assertion from leaving background
            // work running into later tests.
            controller.stop();
            MfaAutoSourceBridge.get().park();
        }
        assertEquals("immersive.navigation=*:immersive.status=com.aspiro.tidal",
                Settings.Global.getString(app.getContentResolver(), "policy_control"));
        assertTrue(snapshot("perAppOverscan").getString("foreground").contains("com.google.android.youtube/"));
        // The reverse guard also tracks the foreground component, which shows it is fed by the
        // same foreground changes.
        assertTrue(snapshot("reversePersonGuard").getString("lastForeground").contains("com.google.android.youtube/"));
    }

    @Test
    public void candidateKeyIsLearnedOnlyWhenItOpensThePhoneTab() throws Exception {
        HeadUnit unit = new HeadUnit(app);
        unit.set("main.mcuAccState", 1);
        OemRemoteMonitor monitor = new OemRemoteMonitor(app);
        SteeringButtonActionController.get().init(app);
        monitor.start();
        try {
            // Idling lets the monitor finish connecting before any key is sent.
            shadowOf(Looper.getMainLooper()).idle();
            HeadUnit.showForeground("com.android.launcher3/.Launcher");
            unit.key(6, 0);
            // Key 6 pressed on the launcher is only checked, not learned, so steeringViewKey stays
            // -1.
            assertTrue(HeadUnit.idleUntil(() -> "learn-check-no-phone-tab".equals(
                    snapshot("lastSteeringButtonAction").optString("decision")), 8000));
            assertEquals(-1, ProbePrefs.steeringViewKey(app));

            HeadUnit.showForeground("com.car.bt/.BtMainActivity");
            unit.key(6, 0);
            assertTrue(HeadUnit.idleUntil(() -> snapshot("lastViewCameraLaunch") != null
                    && "learned-from-phone-tab-key-6".equals(snapshot("lastViewCameraLaunch").optString("reason")), 8000));
            assertEquals(6, ProbePrefs.steeringViewKey(app));
            assertEquals("com.car.bt", snapshot("lastSteeringButtonAction").getString("foregroundPackage"));
        } finally {
            monitor.stop();
            SteeringButtonActionController.get().park();
        }
    }

    private static void screen(Bitmap bitmap) throws Exception {
        try (FileOutputStream out = new FileOutputStream(HeadUnit.deviceFile("screen.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect; the fake serves this
            // file as the screen.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reverseCameraVisibilityTellsPictureBlankAndNoScreenApart() throws Exception {
        // Random red with green and blue gradients gives a busy image; seed 7 keeps it the same on
        // every run, and the noise keeps the saved PNG over 10 000 bytes.
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) picture.setPixel(x, y, Color.rgb(random.nextInt(256), x * 255 / 320, y));
        }
        screen(picture);
        JSONObject visible = ReverseCameraVisibilityTest.run(app, 2, 300);
        assertTrue(visible.getBoolean("captured"));
        assertTrue(visible.getBoolean("androidVisible"));
        assertTrue(ReverseCameraVisibilityTest.latestImageFile(app).length() > 10_000);
        // Each run also publishes an activeTask snapshot; after this run it reports step 8 of 9.
        JSONObject task = snapshot("activeTask");
        assertEquals(ReverseCameraVisibilityTest.TASK_ID, task.getString("id"));
        assertEquals(8, task.getInt("current"));
        assertEquals(9, task.getInt("total"));

        Bitmap black = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // An all-black frame is still captured but must be judged not visible.
        black.eraseColor(Color.BLACK);
        screen(black);
        JSONObject blank = ReverseCameraVisibilityTest.run(app, 2, 300);
        assertTrue(blank.getBoolean("captured"));
        assertFalse(blank.getBoolean("androidVisible"));

        // With no screen file nothing is captured, the conclusion says so, and no image file is
        // left behind.
        HeadUnit.deviceFile("screen.png").delete();
        JSONObject none = ReverseCameraVisibilityTest.run(app, 2, 300);
        assertFalse(none.getBoolean("captured"));
        assertTrue(none.getString("conclusion").startsWith("No screenshot could be captured"));
        assertFalse(ReverseCameraVisibilityTest.latestImageFile(app).exists());
    }
}
