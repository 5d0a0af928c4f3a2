/*
 * Robolectric tests of app start-up and the user-facing paths, run against the HeadUnit fake. The
 * first test follows the launcher activity starting ProbeService, then checks that the service
 * marks itself running, feeds CAN broadcasts into the measurements snapshot, and parks the source
 * bridge and marks itself stopped on destroy. The second drives the activity's capture, save and
 * export controls and checks the captures, the history settings and the exported file. The third
 * posts a notification straight into the listener and checks the media candidate snapshot. All
 * three check results through ProbeStore snapshots.
 */
package gr.a33.tiguanmfaprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.car.HeadUnit;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static JSONObject snapshot(String name) {
        // optJSONObject returns null for a missing snapshot, so an absent name fails at the next
        // field access instead of here.
        return ProbeStore.get().snapshotsCopy().optJSONObject(name);
    }

    @Test
    public void launcherStartsTheServiceWhichCollectsAndParksOnDestroy() throws Exception {
        new HeadUnit(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric only records the start request, so the test takes that intent and creates
        // the service itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ProbeService.class.getName(), started.getComponent().getClassName());

        ServiceController<ProbeService> service = Robolectric.buildService(ProbeService.class, started).create();
        assertEquals("running", ProbeStore.get().stateJson().getString("status"));
        // The bridge is initialised in onCreate, so it must not be parked yet.
        assertFalse(snapshot("mfaAutoSourceBridge").getBoolean("parked"));
        app.sendBroadcast(new Intent("com.syu.canbus").putExtra("canbus.id", 2).putExtra("canbus.11", 4410));
        // Idling the main looper delivers the broadcast to the collector's receiver before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // The raw canbus.11 value 4410 is expected to appear as 44.1 km/h.
        assertEquals(44.1, snapshot("carMeasurements").getJSONObject("live").getDouble("speedKmh"), 0.001);

        service.destroy();
        assertTrue(snapshot("mfaAutoSourceBridge").getBoolean("parked"));
        assertEquals("stopped", ProbeStore.get().stateJson().getString("status"));
    }

    @Test
    public void controlsCaptureSaveAndExport() throws Exception {
        new HeadUnit(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<ProbeService> service = Robolectric.buildService(ProbeService.class,
                shadowOf(app).getNextStartedService()).create();
        activity.profileName.setText("driveway");
        activity.capture.performClick();
        // Capture finishes asynchronously, so the test polls until the named profile shows up in
        // the captures.
        assertTrue(HeadUnit.idleUntil(() -> ProbeStore.get().capturesJson().has("driveway"), 20000));

        activity.vehicleHistoryEndpoint.setText("https://history.test/api/upload.php");
        activity.vehicleHistoryToken.setText("secret");
        activity.save.performClick();
        JSONObject history = snapshot("canHistory");
        assertEquals("https://history.test/api/upload.php", history.getString("endpoint"));
        // The GPS endpoint is expected to sit in the same directory as the upload endpoint, under
        // a different file name.
        assertEquals("https://history.test/api/gps.php", history.getString("gpsEndpoint"));
        assertTrue(history.getBoolean("tokenSet"));
        assertTrue(history.getBoolean("configured"));
        // The snapshot reports only that a token is set; the token text itself must not appear
        // anywhere in it.
        assertFalse(history.toString().contains("secret"));
        // A blank endpoint falls back to the default and leaves history unconfigured.
        activity.vehicleHistoryEndpoint.setText(" ");
        activity.save.performClick();
        assertEquals(ProbePrefs.DEFAULT_VEHICLE_HISTORY_ENDPOINT, snapshot("canHistory").getString("endpoint"));
        assertFalse(snapshot("canHistory").getBoolean("configured"));

        activity.export.performClick();
        // Export writes one JSON file and shows its path in exportPath; the file must hold both
        // the captures and the snapshots.
        String path = activity.exportPath.getText().toString();
        JSONObject exported = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        assertTrue(exported.getJSONObject("captures").has("driveway"));
        assertTrue(exported.getJSONObject("snapshots").has("canHistory"));
        // Destroying the service stops its collectors so they do not run on into later tests.
        service.destroy();
    }

    @Test
    public void tidalNotificationBecomesTheMediaCandidate() throws Exception {
        ProbeNotificationListener listener = Robolectric.buildService(ProbeNotificationListener.class).create().get();
        // This notification carries no media session token, so only the text path runs; the
        // candidate is expected to read the title as the track and the text as the artist.
        Notification notification = new Notification.Builder(app, "media")
                .setContentTitle("Heroes")
                .setContentText("David Bowie")
                .build();
        listener.onNotificationPosted(new StatusBarNotification("com.aspiro.tidal", "com.aspiro.tidal", 1, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()));
        JSONObject media = snapshot("mfaBridgeCandidate").getJSONObject("media");
        assertTrue(media.getBoolean("active"));
        assertEquals("Heroes", media.getString("title"));
        assertEquals("David Bowie", media.getString("artist"));
    }
}
