/*
 * A timed test runs here to see whether the app can read non-empty screen pixels, for example
 * while a reverse camera picture is showing. run records window, activity and display state from
 * shell commands, then takes a series of screenshots at a fixed interval. Each frame goes through
 * captureAndAnalyze, which tries plain screencap first and then screencap as root, checks the PNG
 * signature, and scores a sampled luminance and colour grid with analyzeImage. The highest-scoring
 * frame is copied to a persistent file, and progress plus the final result go to ProbeStore. run
 * sleeps between frames and waits on shell commands, so it blocks its caller for roughly the
 * requested duration.
 */
package gr.a33.tiguanmfaprobe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReverseCameraVisibilityTest {
    static final int DEFAULT_SECONDS = 8;
    static final int DEFAULT_INTERVAL_MS = 1000;
    static final String TASK_ID = "reverse-camera-visibility-test";
    static final String LABEL = "Reverse camera visibility test";

    private ReverseCameraVisibilityTest() {
    }

    /**
     * Lives in internal storage and is replaced on each run; run deletes it first, so after a run
     * with no captured frame it is absent and latestImageUrl is "".
     */
    static File latestImageFile(Context context) {
        return new File(context.getFilesDir(), "reverse-camera-latest.png");
    }

    static JSONObject run(Context context, int seconds, int intervalMs) {
        Context appContext = context.getApplicationContext();
        ProbeStore store = ProbeStore.get();
        // Duration is clamped to 2..30 seconds and the interval to 300..3000 ms, so out-of-range
        // arguments are coerced rather than rejected.
        int safeSeconds = Math.max(2, Math.min(30, seconds));
        int safeIntervalMs = Math.max(300, Math.min(3000, intervalMs));
        // Frames = ceil(duration / interval), at least 1: 8 s at 1000 ms gives 8, and 10 s at 3000
        // ms gives ceil(3.33) = 4.
        int frames = Math.max(1, (int) Math.ceil((safeSeconds * 1000.0) / safeIntervalMs));
        // Two steps beyond the frames: step 0 reads the state and step frames + 1 finalizes, while
        // frames take steps 1..frames.
        int total = frames + 2;
        // One cache file is reused for every frame; captureAndAnalyze deletes it before each
        // capture.
        File temp = new File(appContext.getCacheDir(), "reverse-camera-capture.png");
        File latest = latestImageFile(appContext);
        JSONObject root = new JSONObject();
        JSONArray frameArray = new JSONArray();
        JSONObject best = null;
        // Starting at -1 means frames whose decode failed, which score -1, never become best.
        double bestScore = -1;

        store.updateTask(TASK_ID, LABEL, "running", "Reading display/window state", 0, total);
        ProbeUtils.put(root, "testRan", true);
        ProbeUtils.put(root, "seconds", safeSeconds);
        ProbeUtils.put(root, "intervalMs", safeIntervalMs);
        ProbeUtils.put(root, "framesRequested", frames);
        ProbeUtils.put(root, "startedAt", ProbeStore.timestamp());
        // Each command has a 2.5 s timeout, and shortText caps its output at 4000 characters
        // before storing.
        ProbeUtils.put(root, "windowFocus", shortText(ProbeUtils.runCommandTimed(2500L,
                "sh", "-c", "dumpsys window windows 2>/dev/null | grep -E 'mCurrentFocus|mFocusedApp|mInputMethodTarget' | head -20")));
        ProbeUtils.put(root, "activityTop", shortText(ProbeUtils.runCommandTimed(2500L,
                "sh", "-c", "dumpsys activity top 2>/dev/null | head -80")));
        ProbeUtils.put(root, "display", shortText(ProbeUtils.runCommandTimed(2500L,
                "sh", "-c", "wm size 2>&1; wm density 2>&1; dumpsys display 2>/dev/null | grep -E 'mScreenState|DisplayDeviceInfo|real|state' | head -40")));

        if (latest.exists()) {
            // Removing the previous run's image ensures the file reflects only this run.
            latest.delete();
        }

        for (int i = 0; i < frames; i++) {
            store.updateTask(TASK_ID, LABEL, "running", "Capturing frame " + (i + 1) + "/" + frames, i + 1, total);
            JSONObject frame = captureAndAnalyze(appContext, temp, i + 1);
            frameArray.put(frame);
            double score = frame.optDouble("score", -1);
            // Keep a copy of the highest-scoring frame as the latest image
            if (frame.optBoolean("captured", false) && score > bestScore) {
                bestScore = score;
                best = frame;
                // The copy must happen now, because the next frame overwrites temp; the strict
                // comparison keeps the earliest of equally scored frames.
                copyFile(temp, latest);
            }
            // No sleep follows the last frame.
            if (i < frames - 1) {
                try {
                    Thread.sleep(safeIntervalMs);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and capturing stops early; frames already
                    // taken are still reported below.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        store.updateTask(TASK_ID, LABEL, "running", "Finalizing camera visibility result", frames + 1, total);
        ProbeUtils.put(root, "frames", frameArray);
        ProbeUtils.put(root, "bestFrame", best == null ? JSONObject.NULL : best);
        // Both flags come from the best frame alone, so one good frame is enough for a positive
        // result.
        ProbeUtils.put(root, "captured", best != null && best.optBoolean("captured", false));
        ProbeUtils.put(root, "androidVisible", best != null && best.optBoolean("looksAndroidVisible", false));
        ProbeUtils.put(root, "latestImageBytes", latest.exists() ? latest.length() : 0L);
        ProbeUtils.put(root, "latestImageUrl", latest.exists() ? "/camera/latest.png" : "");
        ProbeUtils.put(root, "finishedAt", ProbeStore.timestamp());

        if (best == null || !best.optBoolean("captured", false)) {
            ProbeUtils.put(root, "conclusion", "No screenshot could be captured from inside the APK. ADB screenshot may still work, but the app cannot read pixels yet.");
        } else if (best.optBoolean("looksAndroidVisible", false)) {
            ProbeUtils.put(root, "conclusion", "Android screenshot contains non-empty pixels. If this was taken in reverse, offline person detection is feasible.");
        } else {
            ProbeUtils.put(root, "conclusion", "Screenshot was captured but looks mostly blank/static. If reverse camera was active, it may be MCU hardware overlay outside Android pixels.");
        }

        // The result is published as a snapshot and also attached to an event, so it shows up in
        // both state views and the event log.
        store.putSnapshot("lastReverseCameraVisibilityTest", root);
        store.addEvent("camera", "reverse", "reverse camera visibility test complete", root);
        return root;
    }

    private static JSONObject captureAndAnalyze(Context context, File temp, int index) {
        JSONObject out = new JSONObject();
        ProbeUtils.put(out, "index", index);
        ProbeUtils.put(out, "ts", ProbeStore.timestamp());
        // Deleting first prevents a file left by the previous frame from passing the PNG check
        // after a failed capture.
        if (temp.exists()) {
            temp.delete();
        }
        ProbeUtils.put(out, "directScreencap", shortText(ProbeUtils.runCommandTimed(4500L,
                "screencap", "-p", temp.getAbsolutePath())));
        String method = "";
        // Success is judged from the file's signature, not from the command's output, which is
        // only stored for diagnosis.
        if (isPng(temp)) {
            method = "direct";
        } else {
            // Fall back to a root screencap when the unprivileged one fails
            ProbeUtils.put(out, "rootScreencap", shortText(ProbeUtils.runCommandTimed(5500L,
                    "su", "0", "sh", "-c",
                    "screencap -p " + shellQuote(temp.getAbsolutePath()) + " 2>&1; chmod 0644 " + shellQuote(temp.getAbsolutePath()) + " 2>&1; ls -l " + shellQuote(temp.getAbsolutePath()) + " 2>&1")));
            // The root command also chmods the file to 0644 so this app can open it, and its ls -l
            // output is kept in rootScreencap; the path is shell-quoted because it is embedded in
            // one sh -c string.
            if (isPng(temp)) {
                method = "root";
            }
        }
        // Checked again so "captured" holds even if neither branch set a method, which then stays
        // "".
        boolean captured = isPng(temp);
        ProbeUtils.put(out, "captured", captured);
        ProbeUtils.put(out, "method", method);
        ProbeUtils.put(out, "path", temp.getAbsolutePath());
        ProbeUtils.put(out, "bytes", temp.exists() ? temp.length() : 0L);
        if (captured) {
            // The analysis keys, including score and looksAndroidVisible, are copied into the
            // frame object.
            merge(out, analyzeImage(temp));
        } else {
            ProbeUtils.put(out, "score", -1);
            ProbeUtils.put(out, "looksAndroidVisible", false);
        }
        return out;
    }

    /**
     * Pixels are read on a sparse grid rather than the whole image, and the brightness and colour
     * statistics feed a score and a visibility verdict.
     */
    static JSONObject analyzeImage(File file) {
        JSONObject out = new JSONObject();
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap == null) {
                ProbeUtils.put(out, "decodeOk", false);
                ProbeUtils.put(out, "score", -1);
                ProbeUtils.put(out, "looksAndroidVisible", false);
                return out;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The grid is width/8 by height/8, clamped to 8..64 columns and 8..36 rows: 1920x720
            // gives 64x36 = 2304 samples, and 40x40 gives 8x8.
            int stepsX = Math.min(64, Math.max(8, width / 8));
            int stepsY = Math.min(36, Math.max(8, height / 8));
            int samples = 0;
            int nonBlack = 0;
            int bright = 0;
            long sum = 0;
            int min = 255;
            int max = 0;
            HashSet<Integer> buckets = new HashSet<Integer>();
            for (int gy = 0; gy < stepsY; gy++) {
                // Rows are spread evenly from the top edge, and the min keeps the index inside the
                // bitmap.
                int y = Math.min(height - 1, (gy * height) / stepsY);
                for (int gx = 0; gx < stepsX; gx++) {
                    int x = Math.min(width - 1, (gx * width) / stepsX);
                    int color = bitmap.getPixel(x, y);
                    int r = Color.red(color);
                    int g = Color.green(color);
                    int b = Color.blue(color);
                    // Perceived luminance (Rec. 601 weights)
                    int lum = (r * 299 + g * 587 + b * 114) / 1000;
                    min = Math.min(min, lum);
                    max = Math.max(max, lum);
                    sum += lum;
                    samples++;
                    // On the 0..255 luminance scale, above 10 counts as non-black and above 80 as
                    // bright.
                    if (lum > 10) {
                        nonBlack++;
                    }
                    if (lum > 80) {
                        bright++;
                    }
                    // 4 bits per channel colour bucket
                    int bucket = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
                    // The 4-bit channels allow at most 4096 buckets, and the set counts the
                    // distinct ones seen.
                    buckets.add(bucket);
                }
            }
            // The pixel memory is freed once sampling is done, since only the counters are used
            // afterwards.
            bitmap.recycle();
            double avg = samples == 0 ? 0 : (double) sum / samples;
            double nonBlackRatio = samples == 0 ? 0 : (double) nonBlack / samples;
            double brightRatio = samples == 0 ? 0 : (double) bright / samples;
            int spread = max - min;
            int uniqueBuckets = buckets.size();
            // Example: nonBlackRatio 0.5, brightRatio 0.2, spread 120 and 70 buckets give 50 + 5 +
            // 30 + min(50, 70) = 135; the bucket term is capped at 50.
            double score = nonBlackRatio * 100.0 + brightRatio * 25.0 + spread * 0.25 + Math.min(50, uniqueBuckets);
            // All six conditions must hold, so an all-black screen fails on nonBlackRatio and a
            // flat single colour fails on spread or buckets.
            boolean looksVisible = file.length() > 10_000 && width > 100 && height > 100 && nonBlackRatio > 0.03 && spread > 8 && uniqueBuckets > 8;
            ProbeUtils.put(out, "decodeOk", true);
            ProbeUtils.put(out, "width", width);
            ProbeUtils.put(out, "height", height);
            ProbeUtils.put(out, "samples", samples);
            // Ratios are rounded to four decimals and brightness and score to one, for compact
            // output.
            ProbeUtils.put(out, "avgBrightness", Math.round(avg * 10.0) / 10.0);
            ProbeUtils.put(out, "minBrightness", min);
            ProbeUtils.put(out, "maxBrightness", max);
            ProbeUtils.put(out, "brightnessSpread", spread);
            ProbeUtils.put(out, "nonBlackRatio", Math.round(nonBlackRatio * 10000.0) / 10000.0);
            ProbeUtils.put(out, "brightRatio", Math.round(brightRatio * 10000.0) / 10000.0);
            ProbeUtils.put(out, "uniqueColorBuckets", uniqueBuckets);
            ProbeUtils.put(out, "score", Math.round(score * 10.0) / 10.0);
            ProbeUtils.put(out, "looksAndroidVisible", looksVisible);
            return out;
        } catch (Throwable t) {
            ProbeUtils.put(out, "decodeOk", false);
            ProbeUtils.put(out, "error", t.toString());
            ProbeUtils.put(out, "score", -1);
            ProbeUtils.put(out, "looksAndroidVisible", false);
            return out;
        }
    }

    /**
     * Only the first four of the eight signature bytes are compared; files under 8 bytes, or a
     * read returning fewer than 8, count as not PNG.
     */
    private static boolean isPng(File file) {
        if (!file.exists() || file.length() < 8) {
            return false;
        }
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            byte[] header = new byte[8];
            int n = input.read(header);
            // PNG signature starts with 0x89 'P' 'N' 'G'
            return n == 8
                    && (header[0] & 0xff) == 0x89
                    && header[1] == 'P'
                    && header[2] == 'N'
                    && header[3] == 'G';
        } catch (Exception e) {
            return false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The target is overwritten, and any I/O failure is swallowed, so run's latestImageBytes
     * reflects whatever ended up on disk.
     */
    private static void copyFile(File from, File to) {
        if (!from.exists()) {
            return;
        }
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(from);
            output = new FileOutputStream(to, false);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            output.flush();
        } catch (Exception ignored) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Copies only the top-level keys, and a same-named key in target is overwritten.
     */
    private static void merge(JSONObject target, JSONObject source) {
        JSONArray names = source.names();
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length(); i++) {
            String key = names.optString(i);
            ProbeUtils.put(target, key, source.opt(key));
        }
    }

    /**
     * Output is trimmed, and anything over 4000 characters is cut to its first 4000 with a marker
     * appended, e.g. 5000 characters become 4000 plus "...truncated...".
     */
    private static String shortText(String text) {
        if (text == null) {
            return "";
        }
        String clean = text.trim();
        if (clean.length() > 4000) {
            return clean.substring(0, 4000) + "\n...truncated...";
        }
        return clean;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell sees
     * one literal word: a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        if (value == null) {
            return "''";
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
