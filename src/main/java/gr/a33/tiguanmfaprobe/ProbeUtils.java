/*
 * Static helpers that the probe's scanners share to build JSON and read the system. put is the
 * base: every other builder writes through it, so null values become JSON null and rejected values
 * are skipped without an exception. runCommandTimed starts a process, drains its merged output on
 * a second thread into a capped buffer, waits up to a timeout, and returns the text with an exit
 * or timeout trailer. bundleJson and jsonValue convert Bundles recursively. The remaining methods
 * each build one snapshot: device build fields, network addresses, requested permissions, /dev
 * serial-like nodes, or CAN network interfaces.
 */
package gr.a33.tiguanmfaprobe;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the scanners: JSON building, shell commands with a timeout, small file
 * reads and the device, network, permission and serial-device snapshots.
 */
final class ProbeUtils {
    private static final long DEFAULT_TIMEOUT_MS = 5000L;
    /**
     * Command output past this many bytes is dropped, so one noisy command cannot fill the store.
     */
    private static final int MAX_OUTPUT_BYTES = 256 * 1024;

    private ProbeUtils() {
    }

    /**
     * Null is stored as JSONObject.NULL. A JSONException (a NaN, say) is swallowed.
     */
    static void put(JSONObject out, String key, Object value) {
        try {
            // When put swallows a JSONException, the key is simply absent, so callers keep
            // building the rest of the object.
            out.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException ignored) {
        }
    }

    static String runCommand(String... command) {
        return runCommandTimed(DEFAULT_TIMEOUT_MS, command);
    }

    /**
     * Returns the merged stdout and stderr, then a line EXIT=code. Past the timeout the process is
     * destroyed and the text ends with a line "TIMEOUT after N ms". A program that cannot start
     * gives "ERROR: " and the exception.
     */
    static String runCommandTimed(long timeoutMs, String... command) {
        Process process;
        try {
            // Merging stderr into stdout means one pipe and one reader thread; otherwise an unread
            // stderr could fill up and stall the process.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (Exception e) {
            return "ERROR: " + e;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The output is drained while waitFor blocks, so a chatty process never stalls on a full
        // pipe and runs into the timeout for that reason alone.
        Thread reader = new Thread(() -> copyCapped(process.getInputStream(), output), "probe-command-output");
        reader.start();
        StringBuilder out = new StringBuilder();
        try {
            boolean finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
            if (!finished) process.destroyForcibly();
            // After a normal exit the reader may take up to another timeoutMs to reach end of
            // stream, so the default 5000 ms can last about 10 s in all; after a forced kill it
            // gets 500 ms.
            reader.join(finished ? timeoutMs : 500L);
            // The lock matches copyCapped's, because if join timed out the reader may still be
            // writing into the buffer.
            synchronized (output) {
                out.append(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
            // The trailer always starts its own line; empty output gives just "EXIT=0" or the
            // timeout line.
            if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
            // exitValue is read only when finished, since it throws for a process that is still
            // running.
            out.append(finished ? "EXIT=" + process.exitValue() : "TIMEOUT after " + timeoutMs + " ms");
        } catch (InterruptedException e) {
            process.destroyForcibly();
            // The interrupt flag is set again so the caller can see it; out is still empty here,
            // so the whole result is the "ERROR: " line.
            Thread.currentThread().interrupt();
            out.append("ERROR: ").append(e);
        }
        return out.toString();
    }

    /**
     * Reading continues after the cap is reached, so the process can still write; extra bytes are
     * thrown away. For example, with 262140 bytes stored and 8192 read, room is 4 and only 4 bytes
     * are kept.
     */
    private static void copyCapped(InputStream input, ByteArrayOutputStream output) {
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                synchronized (output) {
                    int room = MAX_OUTPUT_BYTES - output.size();
                    if (room > 0) output.write(buffer, 0, Math.min(room, read));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads at most maxBytes (a negative value is treated as 0) and stops early at end of file; a
     * missing or unreadable file gives "".
     */
    static String readSmallFile(String path, int maxBytes) {
        try (FileInputStream input = new FileInputStream(path)) {
            byte[] buffer = new byte[Math.max(0, maxBytes)];
            int total = 0;
            int read;
            while (total < buffer.length && (read = input.read(buffer, total, buffer.length - total)) > 0) {
                total += read;
            }
            return new String(buffer, 0, total, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    static JSONObject bundleJson(Bundle bundle) {
        JSONObject out = new JSONObject();
        // A null bundle gives an empty object, not JSON null.
        if (bundle == null) return out;
        for (String key : bundle.keySet()) {
            put(out, key, jsonValue(bundle.get(key)));
        }
        return out;
    }

    /**
     * JSON-native types pass through unchanged, and other Number types widen to double. Lists and
     * arrays are converted item by item, recursing into nested values; anything else becomes its
     * String.valueOf text.
     */
    private static Object jsonValue(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Integer
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        // Float, Short and Byte reach this line; a Float 1.5f becomes 1.5 and a byte 5 becomes
        // 5.0.
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Bundle) return bundleJson((Bundle) value);
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) array.put(jsonValue(item));
            return array;
        }
        // java.lang.reflect.Array covers primitive arrays such as int[] and byte[] the same way as
        // Object[].
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) array.put(jsonValue(Array.get(value, i)));
            return array;
        }
        return String.valueOf(value);
    }

    static JSONObject deviceJson() {
        JSONObject out = new JSONObject();
        put(out, "manufacturer", Build.MANUFACTURER);
        put(out, "brand", Build.BRAND);
        put(out, "model", Build.MODEL);
        put(out, "device", Build.DEVICE);
        put(out, "product", Build.PRODUCT);
        put(out, "board", Build.BOARD);
        put(out, "hardware", Build.HARDWARE);
        put(out, "fingerprint", Build.FINGERPRINT);
        put(out, "display", Build.DISPLAY);
        put(out, "sdkInt", Build.VERSION.SDK_INT);
        put(out, "release", Build.VERSION.RELEASE);
        return out;
    }

    static JSONArray ipAddressesJson() {
        JSONArray out = new JSONArray();
        try {
            // One entry per interface, listing all of its addresses; an exception keeps the
            // entries already added and appends a single error object.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                JSONObject item = new JSONObject();
                put(item, "name", nif.getName());
                JSONArray addresses = new JSONArray();
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    addresses.put(address.getHostAddress());
                }
                put(item, "addresses", addresses);
                out.put(item);
            }
        } catch (Exception e) {
            JSONObject error = new JSONObject();
            put(error, "error", e.toString());
            out.put(error);
        }
        return out;
    }

    static JSONArray permissionJson(Context context) {
        JSONArray out = new JSONArray();
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests none, which gives an empty
            // array.
            if (info.requestedPermissions == null) return out;
            for (String permission : info.requestedPermissions) {
                JSONObject item = new JSONObject();
                put(item, "permission", permission);
                put(item, "granted", context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
                out.put(item);
            }
        } catch (Exception e) {
            JSONObject error = new JSONObject();
            put(error, "error", e.toString());
            out.put(error);
        }
        return out;
    }

    static JSONArray serialDevicesJson() {
        JSONArray out = new JSONArray();
        File[] entries = new File("/dev").listFiles();
        // listFiles returns null when /dev cannot be listed, which gives an empty array.
        if (entries == null) return out;
        for (File entry : entries) {
            String name = entry.getName().toLowerCase(Locale.US);
            // Matching ignores case: a name starting with "tty" or containing "can" or "mcu"
            // anywhere is kept.
            if (!name.startsWith("tty") && !name.contains("can") && !name.contains("mcu")) continue;
            JSONObject item = new JSONObject();
            put(item, "path", entry.getAbsolutePath());
            put(item, "readable", entry.canRead());
            put(item, "writable", entry.canWrite());
            out.put(item);
        }
        return out;
    }

    static JSONArray networkCanInterfacesJson() {
        JSONArray out = new JSONArray();
        File[] entries = new File("/sys/class/net").listFiles();
        if (entries == null) return out;
        for (File entry : entries) {
            String name = entry.getName();
            // This prefix check is case-sensitive, unlike the /dev filter above.
            if (!name.startsWith("can") && !name.startsWith("vcan") && !name.startsWith("slcan")) continue;
            JSONObject item = new JSONObject();
            put(item, "name", name);
            // operstate is read up to 64 bytes and trimmed; an unreadable file gives an empty
            // string.
            put(item, "operstate", readSmallFile(new File(entry, "operstate").getPath(), 64).trim());
            out.put(item);
        }
        return out;
    }
}
