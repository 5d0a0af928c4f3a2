/*
 * Runs a TensorFlow Lite object-detection model over a bitmap and reports, as JSON, which
 * detections are people large enough to count. One shared instance loads the label list and the
 * memory-mapped model lazily, on the first status or detect call. Both public methods are
 * synchronized, so only one caller at a time uses the interpreter and label list. detect scales
 * the image to the model's square input and runs inference. It then maps each normalized box back
 * to source pixels and splits person hits into an accepted list and a small-box rejected list.
 */
package gr.a33.tiguanmfaprobe;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.RectF;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.tensorflow.lite.Interpreter;

final class PersonDetector {
    private static final PersonDetector INSTANCE = new PersonDetector();
    private static final String MODEL_ASSET = "person_detect.tflite";
    private static final String LABEL_ASSET = "coco_labelmap.txt";
    /**
     * Side length of the square model input, so detect packs 300 × 300 × 3 = 270,000 bytes per
     * call.
     */
    private static final int INPUT_SIZE = 300;
    /**
     * Fixed row count of every output tensor; the count the model reports is clamped to this.
     */
    private static final int NUM_DETECTIONS = 10;
    /**
     * A kept person box must span at least one eighth of the source height, e.g. 90 px on a 720 px
     * frame.
     */
    private static final float MIN_BOX_HEIGHT_RATIO = 0.125f;
    /**
     * A kept box must also cover at least 0.6% of the source area, e.g. about 5,530 px² on 1280 ×
     * 720.
     */
    private static final float MIN_BOX_AREA_RATIO = 0.006f;

    private final ArrayList<String> labels = new ArrayList<>();
    private Interpreter interpreter;
    /**
     * loaded and a non-empty loadError both stop ensureLoaded from trying again, so after a failed
     * load every call keeps reporting the same error.
     */
    private boolean loaded;
    private String loadError = "";

    private PersonDetector() {}

    static PersonDetector get() {
        return INSTANCE;
    }

    /**
     * Forces the lazy load and reports its outcome without running inference; labels is the number
     * of label lines read.
     */
    synchronized JSONObject status(Context context) {
        ensureLoaded(context.getApplicationContext());
        JSONObject out = new JSONObject();
        ProbeUtils.put(out, "loaded", loaded);
        ProbeUtils.put(out, "loadError", loadError);
        ProbeUtils.put(out, "model", MODEL_ASSET);
        ProbeUtils.put(out, "labels", labels.size());
        return out;
    }

    synchronized JSONObject detect(Context context, Bitmap bitmap, float threshold) {
        Context app = context.getApplicationContext();
        ensureLoaded(app);
        JSONObject out = new JSONObject();
        ProbeUtils.put(out, "modelLoaded", loaded);
        ProbeUtils.put(out, "threshold", threshold);
        if (!loaded || interpreter == null) {
            ProbeUtils.put(out, "ok", false);
            // The generic message is used only when loadError is empty.
            ProbeUtils.put(out, "error", loadError.length() == 0 ? "TFLite model not loaded" : loadError);
            return out;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            ProbeUtils.put(out, "ok", false);
            ProbeUtils.put(out, "error", "source bitmap unavailable");
            return out;
        }

        long started = System.currentTimeMillis();
        Bitmap resized = null;
        try {
            // Stretches the image to 300 × 300 without keeping its aspect ratio. Boxes come back
            // normalized, so scaling them by the original width and height maps them onto the
            // source.
            resized = Bitmap.createScaledBitmap(bitmap, INPUT_SIZE, INPUT_SIZE, false);
            ByteBuffer input = ByteBuffer.allocateDirect(INPUT_SIZE * INPUT_SIZE * 3);
            input.order(ByteOrder.nativeOrder());
            int[] pixels = new int[INPUT_SIZE * INPUT_SIZE];
            resized.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE);
            // Packs one byte per channel in R, G, B order and drops alpha; the pixel int is ARGB,
            // so shifts of 16 and 8 select red and green.
            for (int pixel : pixels) {
                input.put((byte) ((pixel >> 16) & 0xff));
                input.put((byte) ((pixel >> 8) & 0xff));
                input.put((byte) (pixel & 0xff));
            }
            // Rewinds so the interpreter reads from position 0 instead of the end left by the
            // puts.
            input.rewind();

            // Output tensors: boxes (top, left, bottom, right), classes, scores, count
            float[][][] boxes = new float[1][NUM_DETECTIONS][4];
            float[][] classes = new float[1][NUM_DETECTIONS];
            float[][] scores = new float[1][NUM_DETECTIONS];
            float[] count = new float[1];
            // The map keys are output tensor indices, so these arrays must follow the model's
            // output order.
            Map<Integer, Object> outputs = new HashMap<>();
            outputs.put(0, boxes);
            outputs.put(1, classes);
            outputs.put(2, scores);
            outputs.put(3, count);
            interpreter.runForMultipleInputsOutputs(new Object[]{input}, outputs);

            JSONArray detections = new JSONArray();
            JSONArray rejectedPersonDetections = new JSONArray();
            // The reported count is a float, so it is rounded and held to 0..10; e.g. 12.4 gives
            // 10 and -1 gives 0.
            int total = Math.min(NUM_DETECTIONS, Math.max(0, Math.round(count[0])));
            int personCount = 0;
            int rawPersonCount = 0;
            float bestPerson = 0f;
            for (int i = 0; i < total; i++) {
                float score = scores[0][i];
                int classValue = Math.round(classes[0][i]);
                String label = labelForClass(classValue);
                boolean person = "person".equalsIgnoreCase(label);
                // Only person rows at or above threshold go further; rawPersonCount counts them
                // before the size filter.
                if (!person || score < threshold) continue;
                rawPersonCount++;
                // Coordinates are clamped to 0..1 so a box cannot reach outside the source bitmap.
                float top = clamp01(boxes[0][i][0]);
                float left = clamp01(boxes[0][i][1]);
                float bottom = clamp01(boxes[0][i][2]);
                float right = clamp01(boxes[0][i][3]);
                float pixelLeft = left * bitmap.getWidth();
                float pixelTop = top * bitmap.getHeight();
                float pixelRight = right * bitmap.getWidth();
                float pixelBottom = bottom * bitmap.getHeight();
                RectF box = new RectF(pixelLeft, pixelTop, pixelRight, pixelBottom);
                float boxWidth = Math.max(0f, box.right - box.left);
                float boxHeight = Math.max(0f, box.bottom - box.top);
                // The max(1, …) guards avoid dividing by zero. Example: on 1280 × 720, a box with
                // top 0.2, bottom 0.5, left 0.1 and right 0.2 is 216 px tall (ratio 0.3) and 128 ×
                // 216 px (area ratio 0.03), so it passes both limits.
                float imageArea = Math.max(1f, bitmap.getWidth() * bitmap.getHeight());
                float heightRatio = boxHeight / Math.max(1f, bitmap.getHeight());
                float areaRatio = (boxWidth * boxHeight) / imageArea;
                // Small boxes are still reported, with their ratios and a reason, but they add
                // nothing to personCount or bestPersonScore.
                if (heightRatio < MIN_BOX_HEIGHT_RATIO || areaRatio < MIN_BOX_AREA_RATIO) {
                    JSONObject rejected = detectionJson(i, label, classValue, score, box);
                    // Rounds to four decimals, e.g. 0.123456 becomes 0.1235.
                    ProbeUtils.put(rejected, "heightRatio", Math.round(heightRatio * 10000) / 10000f);
                    ProbeUtils.put(rejected, "areaRatio", Math.round(areaRatio * 10000) / 10000f);
                    ProbeUtils.put(rejected, "rejectReason", "small-box");
                    rejectedPersonDetections.put(rejected);
                    continue;
                }
                JSONObject row = detectionJson(i, label, classValue, score, box);
                ProbeUtils.put(row, "heightRatio", Math.round(heightRatio * 10000) / 10000f);
                ProbeUtils.put(row, "areaRatio", Math.round(areaRatio * 10000) / 10000f);
                detections.put(row);
                personCount++;
                // bestPerson starts at 0, so it stays 0 when no box is accepted.
                if (score > bestPerson) bestPerson = score;
            }

            ProbeUtils.put(out, "ok", true);
            ProbeUtils.put(out, "sourceWidth", bitmap.getWidth());
            ProbeUtils.put(out, "sourceHeight", bitmap.getHeight());
            ProbeUtils.put(out, "rawDetectionCount", total);
            ProbeUtils.put(out, "rawPersonCount", rawPersonCount);
            ProbeUtils.put(out, "personCount", personCount);
            ProbeUtils.put(out, "bestPersonScore", Math.round(bestPerson * 10000) / 10000f);
            ProbeUtils.put(out, "detections", detections);
            ProbeUtils.put(out, "rejectedPersonDetections", rejectedPersonDetections);
            ProbeUtils.put(out, "filter", "score>=" + threshold + ", heightRatio>=" + MIN_BOX_HEIGHT_RATIO + ", areaRatio>=" + MIN_BOX_AREA_RATIO);
            // The timing covers scaling, packing, inference and JSON building, not just the model
            // run.
            ProbeUtils.put(out, "inferenceMs", System.currentTimeMillis() - started);
            return out;
        } catch (Throwable t) {
            ProbeUtils.put(out, "ok", false);
            ProbeUtils.put(out, "error", t.toString());
            return out;
        } finally {
            // createScaledBitmap can return the source itself when it is already 300 × 300, and
            // the caller's bitmap must not be recycled here.
            if (resized != null && resized != bitmap) resized.recycle();
        }
    }

    /**
     * Labels load before the model, so a label failure leaves interpreter null. The first failure
     * blocks every later attempt for as long as the singleton lives.
     */
    private void ensureLoaded(Context context) {
        if (loaded || loadError.length() > 0) return;
        try {
            loadLabels(context);
            Interpreter.Options options = new Interpreter.Options();
            options.setNumThreads(2);
            interpreter = new Interpreter(loadModel(context), options);
            loaded = true;
            loadError = "";
        } catch (Throwable t) {
            loaded = false;
            loadError = t.toString();
        }
    }

    /**
     * Maps, read-only, just the asset's byte range within the package file; the mapping stays
     * valid after the stream and descriptor are closed.
     */
    private MappedByteBuffer loadModel(Context context) throws Exception {
        AssetFileDescriptor fd = context.getAssets().openFd(MODEL_ASSET);
        FileInputStream input = new FileInputStream(fd.getFileDescriptor());
        try {
            FileChannel channel = input.getChannel();
            return channel.map(FileChannel.MapMode.READ_ONLY, fd.getStartOffset(), fd.getDeclaredLength());
        } finally {
            input.close();
            fd.close();
        }
    }

    /**
     * Each line becomes one trimmed entry, blank lines included, so list index equals line
     * position; clear keeps entries from doubling if this runs again.
     */
    private void loadLabels(Context context) throws Exception {
        labels.clear();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(LABEL_ASSET)));
        try {
            String line;
            while ((line = reader.readLine()) != null) labels.add(line.trim());
        } finally {
            reader.close();
        }
    }

    // Model class values are offset by one against the label file lines.
    private String labelForClass(int classValue) {
        int index = classValue + 1;
        if (index >= 0 && index < labels.size()) return labels.get(index);
        return "class-" + classValue;
    }

    private static float clamp01(float value) {
        if (value < 0f) return 0f;
        if (value > 1f) return 1f;
        return value;
    }

    /**
     * Builds the fields shared by accepted and rejected rows, rounding pixel edges to whole
     * numbers and the score to four decimals.
     */
    private static JSONObject detectionJson(int index, String label, int classValue, float score, RectF box) {
        JSONObject row = new JSONObject();
        ProbeUtils.put(row, "index", index);
        ProbeUtils.put(row, "label", label);
        ProbeUtils.put(row, "classValue", classValue);
        ProbeUtils.put(row, "score", Math.round(score * 10000) / 10000f);
        ProbeUtils.put(row, "left", Math.round(box.left));
        ProbeUtils.put(row, "top", Math.round(box.top));
        ProbeUtils.put(row, "right", Math.round(box.right));
        ProbeUtils.put(row, "bottom", Math.round(box.bottom));
        return row;
    }
}
