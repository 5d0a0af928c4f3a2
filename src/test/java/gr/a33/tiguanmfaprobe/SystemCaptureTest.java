/*
 * Checks that SystemScanner.captureProfile saves a scan in ProbeStore's captures under the given
 * label. The scan holds device facts, the package list and a deep scan of an OEM package's APK
 * entries. The test installs com.car.canbus with a small zip it writes itself as the APK.
 */
package gr.a33.tiguanmfaprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemCaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void captureSavesTheScanUnderItsNameWithTheOemApkEntries() throws Exception {
        File apk = new File(app.getCacheDir(), "canbus.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Writes three entries of one byte each. The deep scan is expected to count all three
            // and match only the assets JSON.
            for (String name : new String[]{"classes.dex", "assets/canbus_profile.json", "res/layout/main.xml"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(1);
                zip.closeEntry();
            }
        }
        PackageInfo info = new PackageInfo();
        info.packageName = "com.car.canbus";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(info);

        SystemScanner.captureProfile(app, "garage");

        // Captures are keyed by label, and the same label is expected as activeMcuProfile.
        JSONObject snapshots = ProbeStore.get().capturesJson().getJSONObject("garage").getJSONObject("snapshots");
        assertEquals("garage", snapshots.getString("activeMcuProfile"));
        assertTrue(snapshots.getJSONObject("device").has("sdkInt"));
        assertTrue(snapshots.getJSONArray("packages").toString().contains("com.car.canbus"));
        JSONArray deep = snapshots.getJSONObject("mcuCan").getJSONObject("oemDeepScan").getJSONArray("packages");
        // com.car.canbus is expected as the first deep-scanned package.
        JSONObject canbus = deep.getJSONObject(0);
        assertEquals("com.car.canbus", canbus.getString("package"));
        assertEquals(3, canbus.getInt("entryCount"));
        JSONArray matching = canbus.getJSONArray("matchingEntries");
        assertEquals(1, matching.length());
        assertEquals("assets/canbus_profile.json", matching.getString(0));

        // A label made only of spaces is stored under "unlabeled".
        SystemScanner.captureProfile(app, "  ");
        assertTrue(ProbeStore.get().capturesJson().has("unlabeled"));
    }
}
