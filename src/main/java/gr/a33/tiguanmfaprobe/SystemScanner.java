/*
 * Refreshes ProbeStore with snapshots of the device. These cover device and network details,
 * permissions, serial and CAN devices, installed packages, MCU CAN data, system properties,
 * processes, tty listings and recent logcat. captureProfile wraps one such scan in a named profile
 * and saves the result as a capture.
 */
package gr.a33.tiguanmfaprobe;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class SystemScanner {
    private SystemScanner() {}

    static void scan(Context context) {
        ProbeStore store = ProbeStore.get();
        store.putSnapshot("device", ProbeUtils.deviceJson());
        store.putSnapshot("network", ProbeUtils.ipAddressesJson());
        store.putSnapshot("permissions", ProbeUtils.permissionJson(context));
        store.putSnapshot("serialDevices", ProbeUtils.serialDevicesJson());
        store.putSnapshot("networkCanInterfaces", ProbeUtils.networkCanInterfacesJson());
        store.putSnapshot("packages", packageList(context));
        store.putSnapshot("mcuCan", McuCanScanner.scan(context));
        store.putSnapshot("getprop", ProbeUtils.runCommand("getprop"));
        // Falls back to plain ps when "ps -A" fails.
        store.putSnapshot("processes", ProbeUtils.runCommand("sh", "-c", "ps -A 2>/dev/null || ps"));
        // Missing device paths are silenced, so only entries that exist are listed.
        store.putSnapshot("ttyListing", ProbeUtils.runCommand("sh", "-c", "ls -l /dev/tty* /dev/*can* /dev/*mcu* 2>/dev/null"));
        // Dumps the most recent 250 logcat lines with timestamps and then exits instead of
        // following the log.
        store.putSnapshot("logcatOwnUidHint", ProbeUtils.runCommand("logcat", "-d", "-v", "time", "-t", "250"));
        store.addEvent("scan", "system", "system snapshot refreshed");
    }

    /**
     * The active profile is set before scanning, and the capture is saved under its cleaned name
     * only after scan() returns.
     */
    static void captureProfile(Context context, String profileName) {
        ProbeStore store = ProbeStore.get();
        store.setActiveProfile(profileName);
        store.addEvent("capture", "profile", "capture started for " + profileName);
        scan(context);
        // The start and saved events use the raw profileName, while the capture is keyed by
        // whatever getActiveProfile returns.
        store.saveCapture(store.getActiveProfile());
        store.addEvent("capture", "profile", "capture saved for " + profileName);
    }

    /**
     * Each installed package gives one object, with sourceDir and the system flag only when
     * applicationInfo is present. An exception ends the loop and appends an error object after any
     * entries already added.
     */
    private static JSONArray packageList(Context context) {
        JSONArray out = new JSONArray();
        try {
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
            for (PackageInfo info : packages) {
                JSONObject item = new JSONObject();
                ProbeUtils.put(item, "package", info.packageName);
                ProbeUtils.put(item, "versionName", info.versionName);
                ProbeUtils.put(item, "versionCode", info.versionCode);
                if (info.applicationInfo != null) {
                    ProbeUtils.put(item, "sourceDir", info.applicationInfo.sourceDir);
                    ProbeUtils.put(item, "system", (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                }
                out.put(item);
            }
        } catch (Exception e) {
            JSONObject error = new JSONObject();
            ProbeUtils.put(error, "error", e.toString());
            out.put(error);
        }
        return out;
    }
}
