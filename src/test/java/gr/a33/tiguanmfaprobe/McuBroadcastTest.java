/*
 * Checks that McuBroadcastCollector turns a CAN speed broadcast into a live measurement, and that
 * ACC state broadcasts switch AccPowerGuard between blocking and allowing work.
 */
package gr.a33.tiguanmfaprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class McuBroadcastTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast before the caller asserts on its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void canbusBroadcastReachesCarMeasurementsAndAccStateBlocksWork() throws Exception {
        McuBroadcastCollector collector = new McuBroadcastCollector(app);
        collector.start();
        try {
            broadcast(new Intent("com.syu.canbus").putExtra("canbus.id", 2).putExtra("canbus.11", 5230));
            JSONObject live = ProbeStore.get().snapshotsCopy().getJSONObject("carMeasurements").getJSONObject("live");
            // The raw canbus.11 value 5230 is expected to appear as 52.3 km/h.
            assertEquals(52.3, live.getDouble("speedKmh"), 0.001);

            // ACC value 0 must block work and show accOn false in the snapshot; value 1 must
            // unblock it.
            broadcast(new Intent("UPDATE_MCU_ACC_STATE").putExtra("value", 0));
            assertTrue(AccPowerGuard.shouldBlockWork(app));
            assertFalse(ProbeStore.get().snapshotsCopy().getJSONObject("accPowerGuard").getBoolean("accOn"));
            broadcast(new Intent("UPDATE_MCU_ACC_STATE").putExtra("value", 1));
            assertFalse(AccPowerGuard.shouldBlockWork(app));
        } finally {
            // The collector is stopped in finally so its receiver does not outlive a failed test.
            collector.stop();
        }
    }
}
