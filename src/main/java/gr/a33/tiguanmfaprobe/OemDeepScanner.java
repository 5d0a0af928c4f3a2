package gr.a33.tiguanmfaprobe;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists, for each OEM car package, the entries of its APK whose names match the MCU/CAN keywords,
 * so the classes and assets behind the OEM services can be found without decompiling them.
 */
final class OemDeepScanner {
    private static final int MAX_ENTRIES_PER_PACKAGE = 200;

    private OemDeepScanner() {
    }

    static JSONObject scan(Context context) {
        JSONArray packages = new JSONArray();
        try {
            for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                if (McuCanScanner.isOemCarPackage(info)) packages.put(scanPackage(info));
            }
        } catch (Exception e) {
            JSONObject error = new JSONObject();
            ProbeUtils.put(error, "error", e.toString());
            packages.put(error);
        }
        JSONObject out = new JSONObject();
        ProbeUtils.put(out, "packages", packages);
        return out;
    }

    private static JSONObject scanPackage(PackageInfo info) {
        JSONObject item = new JSONObject();
        ProbeUtils.put(item, "package", info.packageName);
        String sourceDir = info.applicationInfo == null ? null : info.applicationInfo.sourceDir;
        ProbeUtils.put(item, "sourceDir", sourceDir);
        try (ZipFile apk = new ZipFile(sourceDir)) {
            JSONArray matching = new JSONArray();
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements() && matching.length() < MAX_ENTRIES_PER_PACKAGE) {
                String name = entries.nextElement().getName();
                if (McuCanScanner.matches(name)) matching.put(name);
            }
            ProbeUtils.put(item, "apkBytes", new File(sourceDir).length());
            ProbeUtils.put(item, "entryCount", apk.size());
            ProbeUtils.put(item, "matchingEntries", matching);
        } catch (Exception e) {
            ProbeUtils.put(item, "error", e.toString());
        }
        return item;
    }
}
