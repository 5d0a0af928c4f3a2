/*
 * Checks how ProbeUtils reports a shell command's output and ending. It also checks how
 * CarMeasurements maps CAN key updates into live values according to the profile id in canbus.id.
 */
package gr.a33.tiguanmfaprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void commandOutputEndsWithExitTimeoutOrError() {
        // Standard output and error come back one line each, and EXIT=n closes the text.
        assertEquals("out\nerr\nEXIT=3", ProbeUtils.runCommandTimed(5000L, "sh", "-c", "echo out; echo err >&2; exit 3"));
        // On timeout the output read so far is kept, and a TIMEOUT line naming the limit follows
        // it.
        String slow = ProbeUtils.runCommandTimed(300L, "sh", "-c", "echo started; sleep 5");
        assertTrue(slow, slow.startsWith("started\n") && slow.endsWith("\nTIMEOUT after 300 ms"));
        assertTrue(ProbeUtils.runCommand("no-such-program-here").startsWith("ERROR: "));
    }

    /**
     * Sends id/value pairs as remote updates from "test" and returns the live section. An odd
     * number of arguments throws.
     */
    private static JSONObject live(Object... idValues) throws Exception {
        for (int i = 0; i < idValues.length; i += 2) {
            JSONObject update = new JSONObject().put("id", idValues[i]).put("value", idValues[i + 1]);
            CarMeasurements.get().onRemoteUpdate("test", update);
        }
        return CarMeasurements.get().snapshot().getJSONObject("live");
    }

    @Test
    public void carMeasurementsFollowTheCanProfile() throws Exception {
        // PQ (2) reads its own slots; MQB (3) reads only the RZC ones and has no RPM.
        JSONObject pq = live("canbus.11", "4000", "canbus.rzc.carinfo2", "9000", "canbus.12", "2100",
                "canbus.8", "123456", "canbus.rzc.carinfo4", "654321", "canbus.id", "2");
        assertEquals(40.0, pq.getDouble("speedKmh"), 0.001);
        assertEquals(2100, pq.getInt("rpm"));
        assertEquals(123456, pq.getInt("odometerKm"));
        assertEquals("available_pq", pq.getString("odometerStatus"));

        // Only the profile id changes, so the RZC values sent earlier are still held. The value
        // 9000 now reads as 90.0 km/h.
        JSONObject mqb = live("canbus.id", "3");
        assertEquals(90.0, mqb.getDouble("speedKmh"), 0.001);
        assertEquals("unavailable_in_raise_mqb", mqb.getString("rpmStatus"));
        assertEquals(654321, mqb.getInt("odometerKm"));

        // With the MQB profile still active, an odometer value of 2000001 is expected to come out
        // as null.
        JSONObject invalid = live("canbus.rzc.carinfo4", "2000001");
        assertTrue(invalid.isNull("odometerKm"));
        assertEquals("invalid_value", invalid.getString("odometerStatus"));
    }
}
