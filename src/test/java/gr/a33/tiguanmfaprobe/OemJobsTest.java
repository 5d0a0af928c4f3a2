/*
 * Robolectric tests of the OEM remote and IPC paths against the HeadUnit fake. Before each test
 * setUp creates a fresh fake with ACC on and a monitor that is not yet started, and after each
 * test tearDown stops the monitor and parks both singletons. The tests cover car data flowing into
 * measurements and CAN data requests, the MFA source following radio and phone state, the
 * candidate not waiting on the bridge's lock, a learned view key opening the camera once, and the
 * IPC probe recording services and providers. Results are read from ProbeStore snapshots or from
 * the commands the fake records.
 */
package gr.a33.tiguanmfaprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.car.HeadUnit;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OemJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HeadUnit unit;
    private OemRemoteMonitor monitor;

    @Before
    public void setUp() {
        unit = new HeadUnit(app);
        // ACC is on before the monitor starts, so AccPowerGuard does not block the work under
        // test.
        unit.set("main.mcuAccState", 1);
        monitor = new OemRemoteMonitor(app);
    }

    @After
    public void tearDown() {
        monitor.stop();
        MfaAutoSourceBridge.get().park();
        SteeringButtonActionController.get().park();
    }

    private static JSONObject snapshot(String name) throws Exception {
        // getJSONObject throws when the snapshot is missing, so such a test fails right away
        // instead of with a later null.
        return ProbeStore.get().snapshotsCopy().getJSONObject(name);
    }

    /**
     * Returns the first item whose field matches and that has no bindStarted key; if none matches,
     * the AssertionError lists the whole array.
     */
    private static JSONObject find(JSONArray items, String field, String value) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && value.equals(item.optString(field)) && !item.has("bindStarted")) return item;
        }
        throw new AssertionError(value + " not in " + items);
    }

    private void startMonitor() {
        monitor.start();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveCarDataFlowsFromTheOemRemote() throws Exception {
        // The initial value 215 << 16 (14090240) must be stored as that text and also read as 21.5
        // °C.
        unit.set("canbus.tempOut", 215 << 16);
        startMonitor();

        JSONObject canbus = find(ProbeStore.get().snapshotsCopy().getJSONArray("oemRemoteMonitor"), "component", "com.car.canbus/.RemoteService");
        JSONObject initialTemp = find(canbus.getJSONArray("initialValues"), "key", "canbus.tempOut");
        assertEquals(String.valueOf(215 << 16), initialTemp.getJSONObject("bundle").getString("value"));
        assertEquals(21.5, snapshot("carMeasurements").getJSONObject("live").getDouble("outsideTempC"), 0.001);
        // With no canbus.id set, no car-data request is sent, and the snapshot gives the reason.
        assertEquals("CAN profile unavailable", snapshot("oemCarDataRequest").getString("reason"));
        assertTrue(unit.commands("canbus.3").isEmpty());

        unit.set("canbus.id", 2);
        unit.set("canbus.11", 6130);
        // No idling is needed here, because the fake delivers these updates straight to the
        // monitor.
        assertEquals(61.3, snapshot("carMeasurements").getJSONObject("live").getDouble("speedKmh"), 0.001);
        assertEquals(2, snapshot("mfaBridgeCandidate").getJSONObject("profile").getInt("canbusId"));
        assertTrue(snapshot("carSettingsAvailability").getJSONArray("ids").toString().contains("\"canbus.11\""));
        unit.set("main.mcuAccState", 0);
        assertTrue(AccPowerGuard.shouldBlockWork(app));
        unit.set("main.mcuAccState", 1);
        assertFalse(AccPowerGuard.shouldBlockWork(app));

        // Advancing the looper clock 10 s lets the scheduled request fire; for id 2 the first
        // command has value 0 and no cmd key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Bundle pq = unit.commands("canbus.3").get(0).args;
        assertEquals(0, pq.getInt("value"));
        assertFalse(pq.containsKey("cmd"));

        // Changing to id 3 must produce a second request with cmd 0x50 and value 0xFF.
        unit.set("canbus.id", 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Bundle mqb = unit.commands("canbus.3").get(1).args;
        assertEquals(0x50, mqb.getInt("cmd"));
        assertEquals(0xFF, mqb.getInt("value"));
    }

    @Test
    public void radioThenRingingCallDriveTheMfaSourceUnlessAccIsOff() throws Exception {
        MfaAutoSourceBridge.get().init(app);
        startMonitor();
        // With phone state 2 and the radio on, exactly one radio-mode source command is expected;
        // the assertions below show 9580 shown as "95.80 FM".
        unit.set("bt.phoneState", 2);
        unit.set("radio.power", 1);
        unit.set("radio.band", 0x00010000);
        unit.set("radio.freq", 9580);
        assertTrue(HeadUnit.idleUntil(() -> unit.commands("canbus.mfaSource").size() == 1, 5000));
        HeadUnit.Command radio = unit.commands("canbus.mfaSource").get(0);
        assertEquals("com.car.canbus/.RemoteService", radio.component);
        assertEquals("radio", radio.args.getString("mode"));
        assertEquals(9580, radio.args.getInt("freq"));
        assertEquals("95.80 FM", radio.args.getString("line1"));

        // Phone state 4 must switch the source to phone mode in a second command.
        unit.set("bt.phoneState", 4);
        assertTrue(HeadUnit.idleUntil(() -> unit.commands("canbus.mfaSource").size() == 2, 5000));
        assertEquals("phone", unit.commands("canbus.mfaSource").get(1).args.getString("mode"));

        unit.set("main.mcuAccState", 0);
        unit.set("bt.phoneState", 2);
        // After ACC goes off, a further phone change must send nothing new within the wait.
        assertFalse(HeadUnit.idleUntil(() -> unit.commands("canbus.mfaSource").size() > 2, 2000));
    }

    @Test
    public void candidateUpdateReturnsWhileTheBridgeHoldsItsLock() throws Exception {
        // The updates run on another thread while the test holds the bridge's monitor lock; if
        // onRemoteUpdate waited on that lock, the thread would still be alive after the 2 s join.
        JSONObject power = new JSONObject().put("id", "radio.power").put("value", 1);
        JSONObject freq = new JSONObject().put("id", "radio.freq").put("value", 10770);
        Thread update = new Thread(() -> {
            MfaBridgeCandidate.get().onRemoteUpdate("test", power);
            MfaBridgeCandidate.get().onRemoteUpdate("test", freq);
        });
        try {
            synchronized (MfaAutoSourceBridge.get()) {
                update.start();
                update.join(2000);
                assertFalse(update.isAlive());
                assertEquals(10770, MfaBridgeCandidate.get().snapshot().getJSONObject("radio").getInt("freqRaw"));
            }
        } finally {
            // This join has no timeout; it runs after the synchronized block has released the
            // lock, so the thread can finish.
            update.join();
        }
    }

    @Test
    public void learnedViewKeyOpensTheFactoryCameraOnce() throws Exception {
        // Key 9 is stored as the learned view key before the controller is initialised.
        ProbePrefs.setSteeringViewKey(app, 9);
        SteeringButtonActionController.get().init(app);
        startMonitor();

        unit.key(3, 0);
        // Any other key is expected to be ignored with this decision, synchronously.
        assertEquals("ignored-never-view-key", snapshot("lastSteeringButtonAction").getString("decision"));
        unit.key(9, 0);
        // The second press arrives within the debounce window, so the last launch record must say
        // it was skipped for debounce.
        unit.key(9, 0);
        assertTrue(HeadUnit.idleUntil(() -> ProbeStore.get().snapshotsCopy().optJSONObject("lastViewCameraLaunch") != null
                && "debounce".equals(ProbeStore.get().snapshotsCopy().optJSONObject("lastViewCameraLaunch").optString("skipped")), 8000));
        List<HeadUnit.Command> opens = unit.commands("main.openCamera");
        int api = 0;
        int remote = 0;
        for (HeadUnit.Command open : opens) {
            assertEquals(1, open.args.getInt("value"));
            // Commands are counted by the route recorded by the fake.
            if (open.via.equals("ApiMain.cmd")) api++;
            if (open.via.equals("IRemote.cmd")) remote++;
        }
        // One launch: the static API through each OEM API package, the remote through each service.
        assertEquals(4, api);
        assertEquals(4, remote);
    }

    @Test
    public void ipcProbeRecordsServicesAndProviders() throws Exception {
        // canbus.id is set before the probe starts.
        unit.set("canbus.id", 3);
        OemIpcProbe probe = new OemIpcProbe(app);
        probe.start();
        shadowOf(Looper.getMainLooper()).idle();
        // The probe is stopped right after one idle; its results stay in the store and are read
        // afterwards.
        probe.stop();

        JSONObject canbus = find(ProbeStore.get().snapshotsCopy().getJSONArray("oemIpcServices"), "component", "com.car.canbus/.RemoteService");
        assertTrue(canbus.getBoolean("connected"));
        assertTrue(canbus.getBoolean("ping"));
        assertEquals("com.car.ipc.IRemote", canbus.getString("descriptor"));
        JSONArray providers = ProbeStore.get().snapshotsCopy().getJSONArray("oemIpcProviders");
        JSONObject service = find(providers, "uri", "content://com.car.service.provider/");
        assertTrue(service.getBoolean("queryOk"));
        assertTrue(service.getJSONArray("rows").toString().contains("canbus.id"));
        // The second provider's query is expected to fail and be recorded as queryOk false instead
        // of throwing.
        assertFalse(find(providers, "uri", "content://BtDBProvider/").getBoolean("queryOk"));
    }
}
