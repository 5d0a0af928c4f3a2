/*
 * Builds one large JSON diagnostic report of whatever on the device may relate to the MCU, CAN
 * bus, radio or phone link. scan is the entry point. It reads a fixed list of settings keys and
 * passes whole settings tables, shell output and installed packages through the KEYWORDS substring
 * test in matches. It then adds serial, network-interface and /proc CAN data from ProbeUtils, plus
 * OemDeepScanner's result. settingsRows and packagesAndComponents catch their own exceptions and
 * record them as error items. directSettings, matches and isOemCarPackage are package-visible for
 * use by other classes.
 */
package gr.a33.tiguanmfaprobe;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class McuCanScanner {
    /**
     * Matched as lower-case substrings anywhere in lower-cased text. Short keys such as can, car,
     * bt and tw therefore also hit words like scanner or cart, so filtered results lean wide
     * rather than exact.
     */
    private static final String[] KEYWORDS = new String[]{
            "mcu", "can", "canbus", "canbox", "raise", "rzc", "radio", "rds", "car", "vehicle",
            "vw", "bap", "mfa", "mfd", "compass", "fuel", "trip", "bt", "bluetooth", "hfp", "phone",
            "syu", "fyt", "topway", "ts10", "tw", "mtc", "microntek", "xyauto", "ac825", "kld",
            "junsun", "raise", "qzd", "chexiang", "uiserver", "carservice"
    };

    /**
     * Exact setting names looked up in each of the System, Global and Secure tables by
     * directSettings.
     */
    private static final String[] SETTINGS_KEYS = new String[]{
            "canbus", "canbus_type", "canbus_profile", "can_bus", "can_type", "canbox", "canbox_type",
            "canbox_model", "canbus_model", "car_type", "car_model", "car_manufacturer", "car_series",
            "vehicle_type", "vehicle_model", "factory_canbus", "mcu", "mcu_version", "mcuver",
            "mcu_version_info", "mcu_type", "rzc", "raise", "radio_region", "radio_rds", "rds",
            "bt_name", "bluetooth_name", "compass", "gps_compass", "fuel_unit", "distance_unit",
            "temperature_unit"
    };

    /**
     * Private constructor: every member is static.
     */
    private McuCanScanner() {
    }

    static JSONObject scan(Context context) {
        JSONObject out = new JSONObject();
        ProbeUtils.put(out, "activeProfileLabel", ProbeStore.get().getActiveProfile());
        ProbeUtils.put(out, "directSettings", directSettings(context));
        ProbeUtils.put(out, "settingsRowsFiltered", settingsRowsFiltered(context));
        // These three listings are stored raw, unlike the getprop, ps and service outputs below,
        // which pass through filteredText.
        ProbeUtils.put(out, "settingsSystemRaw", ProbeUtils.runCommand("settings", "list", "system"));
        ProbeUtils.put(out, "settingsGlobalRaw", ProbeUtils.runCommand("settings", "list", "global"));
        ProbeUtils.put(out, "settingsSecureRaw", ProbeUtils.runCommand("settings", "list", "secure"));
        ProbeUtils.put(out, "getpropFiltered", filteredText(ProbeUtils.runCommand("getprop")));
        // The shell's || runs plain ps only when ps -A exits with failure, and the first attempt's
        // stderr is discarded, so either output form reaches filteredText.
        ProbeUtils.put(out, "processesFiltered", filteredText(ProbeUtils.runCommand("sh", "-c", "ps -A 2>/dev/null || ps")));
        ProbeUtils.put(out, "packagesAndComponents", packagesAndComponents(context));
        ProbeUtils.put(out, "serialDevices", ProbeUtils.serialDevicesJson());
        ProbeUtils.put(out, "networkCanInterfaces", ProbeUtils.networkCanInterfacesJson());
        ProbeUtils.put(out, "socketCanProc", socketCanProc());
        ProbeUtils.put(out, "ttyPermissionsRaw", ProbeUtils.runCommand("sh", "-c", "ls -l /dev/tty* /dev/*can* /dev/*mcu* /dev/socket/* 2>/dev/null"));
        ProbeUtils.put(out, "binderServicesFiltered", filteredText(ProbeUtils.runCommand("service", "list")));
        ProbeUtils.put(out, "oemDeepScan", OemDeepScanner.scan(context));
        return out;
    }

    /**
     * Reads every SETTINGS_KEYS name from all three tables into separate system, global and secure
     * objects. For example, if car_type is set only in the System table, only the system object
     * gets that key. McuSettingsObserver calls this again after each settings change.
     */
    static JSONObject directSettings(Context context) {
        JSONObject root = new JSONObject();
        JSONObject system = new JSONObject();
        JSONObject global = new JSONObject();
        JSONObject secure = new JSONObject();
        for (String key : SETTINGS_KEYS) {
            putSetting(system, key, Settings.System.getString(context.getContentResolver(), key));
            putSetting(global, key, Settings.Global.getString(context.getContentResolver(), key));
            putSetting(secure, key, Settings.Secure.getString(context.getContentResolver(), key));
        }
        ProbeUtils.put(root, "system", system);
        ProbeUtils.put(root, "global", global);
        ProbeUtils.put(root, "secure", secure);
        return root;
    }

    private static void putSetting(JSONObject out, String key, String value) {
        // Null (unset) and empty values are both dropped, so an absent key and a key set to an
        // empty string look the same in the output.
        if (value != null && value.length() > 0) ProbeUtils.put(out, key, value);
    }

    private static JSONObject settingsRowsFiltered(Context context) {
        JSONObject out = new JSONObject();
        ProbeUtils.put(out, "system", settingsRows(context, "system", Settings.System.CONTENT_URI));
        ProbeUtils.put(out, "global", settingsRows(context, "global", Settings.Global.CONTENT_URI));
        ProbeUtils.put(out, "secure", settingsRows(context, "secure", Settings.Secure.CONTENT_URI));
        return out;
    }

    /**
     * Queries the name and value columns of a whole table and keeps the rows whose "name=value"
     * text passes matches, so a keyword in either part qualifies the row. A missing column reads
     * as an empty string. Collection stops after 400 matching rows. An exception ends the table
     * and appends one {table, error} item after any rows already gathered.
     */
    private static JSONArray settingsRows(Context context, String tableName, Uri uri) {
        JSONArray out = new JSONArray();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"name", "value"}, null, null, null);
            // A null cursor yields an empty array; the finally block still runs but has nothing to
            // close.
            if (cursor == null) return out;
            int nameIndex = cursor.getColumnIndex("name");
            int valueIndex = cursor.getColumnIndex("value");
            while (cursor.moveToNext() && out.length() < 400) {
                String name = nameIndex >= 0 ? cursor.getString(nameIndex) : "";
                String value = valueIndex >= 0 ? cursor.getString(valueIndex) : "";
                if (!matches(name + "=" + value)) continue;
                JSONObject item = new JSONObject();
                ProbeUtils.put(item, "table", tableName);
                ProbeUtils.put(item, "name", name);
                ProbeUtils.put(item, "value", value);
                out.put(item);
            }
        } catch (Exception e) {
            JSONObject item = new JSONObject();
            ProbeUtils.put(item, "table", tableName);
            ProbeUtils.put(item, "error", e.toString());
            out.put(item);
        } finally {
            // Closing in finally releases the cursor on the early return and the exception path as
            // well as the normal one.
            if (cursor != null) cursor.close();
        }
        return out;
    }

    /**
     * Reads each fixed /proc/net/can path with a size argument of 8192. Any path whose read comes
     * back as an empty string is skipped, so the array lists only files that returned content.
     */
    private static JSONArray socketCanProc() {
        JSONArray out = new JSONArray();
        String[] paths = new String[]{
                "/proc/net/can/stats",
                "/proc/net/can/rcvlist_all",
                "/proc/net/can/rcvlist_eff",
                "/proc/net/can/rcvlist_fil",
                "/proc/net/can/reset_stats"
        };
        for (String path : paths) {
            String value = ProbeUtils.readSmallFile(path, 8192);
            if (value.length() == 0) continue;
            JSONObject item = new JSONObject();
            ProbeUtils.put(item, "path", path);
            ProbeUtils.put(item, "content", value);
            out.put(item);
        }
        return out;
    }

    /**
     * Keeps each line that contains any keyword, case-insensitively, splitting on LF or CRLF; null
     * input gives an empty string. The size check runs after each line, so the result can pass
     * 120000 characters by up to one line before the marker is added and the loop ends.
     */
    private static String filteredText(String input) {
        StringBuilder out = new StringBuilder();
        String[] lines = input == null ? new String[0] : input.split("\\r?\\n");
        for (String line : lines) {
            String lower = line.toLowerCase(Locale.US);
            for (String key : KEYWORDS) {
                if (lower.contains(key)) {
                    out.append(line).append('\n');
                    break;
                }
            }
            if (out.length() > 120000) {
                out.append("...truncated...\n");
                break;
            }
        }
        return out.toString();
    }

    /**
     * Asks for every installed package with its activities, services, receivers, providers and
     * meta-data, and keeps those for which packageIfInteresting returns an item. If an exception
     * occurs, one error item is appended after whatever was already collected and the loop stops.
     */
    private static JSONArray packagesAndComponents(Context context) {
        JSONArray out = new JSONArray();
        try {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(
                    PackageManager.GET_ACTIVITIES
                            | PackageManager.GET_SERVICES
                            | PackageManager.GET_RECEIVERS
                            | PackageManager.GET_PROVIDERS
                            | PackageManager.GET_META_DATA);
            for (PackageInfo info : packages) {
                JSONObject item = packageIfInteresting(info);
                if (item != null) out.put(item);
            }
        } catch (Exception e) {
            JSONObject item = new JSONObject();
            ProbeUtils.put(item, "error", e.toString());
            out.put(item);
        }
        return out;
    }

    /**
     * The package name, all component names and all provider authorities are joined and tested at
     * once, so a single hit anywhere admits the package. Components are then filtered one by one
     * unless isOemCarPackage is true. For example, a package admitted only by its name, with no
     * matching components, is listed with empty component arrays.
     */
    private static JSONObject packageIfInteresting(PackageInfo info) {
        StringBuilder haystack = new StringBuilder();
        haystack.append(info.packageName).append('\n');
        appendComponents(haystack, info.activities);
        appendComponents(haystack, info.services);
        appendComponents(haystack, info.receivers);
        appendProviders(haystack, info.providers);
        if (!matches(haystack.toString())) return null;

        JSONObject item = new JSONObject();
        ProbeUtils.put(item, "package", info.packageName);
        ProbeUtils.put(item, "versionName", info.versionName);
        if (info.applicationInfo != null) {
            ProbeUtils.put(item, "sourceDir", info.applicationInfo.sourceDir);
            // FLAG_SYSTEM is a bit in the flags mask, so the package is a system app when that bit
            // is set.
            ProbeUtils.put(item, "system", (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        }
        boolean includeAllComponents = isOemCarPackage(info);
        ProbeUtils.put(item, "includeAllComponents", includeAllComponents);
        ProbeUtils.put(item, "activities", activityArray(info.activities, includeAllComponents));
        ProbeUtils.put(item, "services", serviceArray(info.services, includeAllComponents));
        // PackageInfo describes receivers with ActivityInfo, so activityArray serves both
        // activities and receivers.
        ProbeUtils.put(item, "receivers", activityArray(info.receivers, includeAllComponents));
        ProbeUtils.put(item, "providers", providerArray(info.providers, includeAllComponents));
        return item;
    }

    /**
     * True for package names starting with com.car. or com.qzd., compared lower-cased, or for APKs
     * whose sourceDir lies under /oem/app/ or /oem/priv-app/. A null name or path counts as empty,
     * so it can only make the result false.
     */
    static boolean isOemCarPackage(PackageInfo info) {
        String name = info.packageName == null ? "" : info.packageName.toLowerCase(Locale.US);
        if (name.startsWith("com.car.") || name.startsWith("com.qzd.")) return true;
        String source = info.applicationInfo == null || info.applicationInfo.sourceDir == null ? "" : info.applicationInfo.sourceDir.toLowerCase(Locale.US);
        return source.contains("/oem/app/") || source.contains("/oem/priv-app/");
    }

    private static void appendComponents(StringBuilder out, ActivityInfo[] components) {
        if (components == null) return;
        for (ActivityInfo component : components) out.append(component.name).append('\n');
    }

    private static void appendComponents(StringBuilder out, ServiceInfo[] components) {
        if (components == null) return;
        for (ServiceInfo component : components) out.append(component.name).append('\n');
    }

    /**
     * The authority is added after the name, so a keyword found only in a provider's content
     * authority still admits the package.
     */
    private static void appendProviders(StringBuilder out, ProviderInfo[] components) {
        if (components == null) return;
        for (ProviderInfo component : components) out.append(component.name).append('\n').append(component.authority).append('\n');
    }

    static boolean matches(String value) {
        String lower = value.toLowerCase(Locale.US);
        for (String key : KEYWORDS) {
            if (lower.contains(key)) return true;
        }
        return false;
    }

    /**
     * A null component array gives an empty JSON array, so the key is always present. With
     * includeAll set, the keyword test is skipped and every component is listed.
     */
    private static JSONArray activityArray(ActivityInfo[] components, boolean includeAll) {
        JSONArray out = new JSONArray();
        if (components == null) return out;
        for (ActivityInfo component : components) {
            if (!includeAll && !matches(component.name)) continue;
            JSONObject item = new JSONObject();
            ProbeUtils.put(item, "name", component.name);
            ProbeUtils.put(item, "exported", component.exported);
            out.put(item);
        }
        return out;
    }

    private static JSONArray serviceArray(ServiceInfo[] components, boolean includeAll) {
        JSONArray out = new JSONArray();
        if (components == null) return out;
        for (ServiceInfo component : components) {
            if (!includeAll && !matches(component.name)) continue;
            JSONObject item = new JSONObject();
            ProbeUtils.put(item, "name", component.name);
            ProbeUtils.put(item, "exported", component.exported);
            // permission is the permission a caller needs to start or bind the service, and null
            // when none is declared.
            ProbeUtils.put(item, "permission", component.permission);
            out.put(item);
        }
        return out;
    }

    private static JSONArray providerArray(ProviderInfo[] components, boolean includeAll) {
        JSONArray out = new JSONArray();
        if (components == null) return out;
        for (ProviderInfo component : components) {
            // The space keeps a keyword from forming across the join; without it, a name ending in
            // "ca" followed by an authority starting with "n" would falsely match "can".
            if (!includeAll && !matches(component.name + " " + component.authority)) continue;
            JSONObject item = new JSONObject();
            ProbeUtils.put(item, "name", component.name);
            ProbeUtils.put(item, "authority", component.authority);
            ProbeUtils.put(item, "exported", component.exported);
            ProbeUtils.put(item, "readPermission", component.readPermission);
            ProbeUtils.put(item, "writePermission", component.writePermission);
            out.put(item);
        }
        return out;
    }
}
