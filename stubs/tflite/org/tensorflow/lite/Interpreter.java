/*
 * Stand-in for the TFLite runtime's Interpreter (org.tensorflow:tensorflow-lite), whose native
 * core cannot load on these machines. It is not a detector: it computes a result from its input
 * alone. It takes input 0 as a square RGB byte image and reports the bounding box of the strongly
 * red pixels (r >= 200, g <= 80, b <= 80) as one detection of class 0, scored by the share of red
 * pixels inside that box; no red pixel gives a count of 0. Only the members PersonDetector calls.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

public final class Interpreter {
    public static final class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }
    }

    public Interpreter(ByteBuffer model, Options options) {
        if (model == null || model.capacity() == 0) {
            throw new IllegalArgumentException("empty model");
        }
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer image = ((ByteBuffer) inputs[0]).duplicate();
        image.rewind();
        int side = (int) Math.round(Math.sqrt(image.remaining() / 3.0));
        int minX = side, minY = side, maxX = -1, maxY = -1;
        boolean[] red = new boolean[side * side];
        for (int i = 0; i < side * side; i++) {
            int r = image.get() & 0xff;
            int g = image.get() & 0xff;
            int b = image.get() & 0xff;
            if (r < 200 || g > 80 || b > 80) continue;
            red[i] = true;
            int x = i % side, y = i / side;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        float[][][] boxes = (float[][][]) outputs.get(0);
        float[][] classes = (float[][]) outputs.get(1);
        float[][] scores = (float[][]) outputs.get(2);
        float[] count = (float[]) outputs.get(3);
        if (maxX < 0) {
            count[0] = 0f;
            return;
        }
        int inside = 0;
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                if (red[y * side + x]) inside++;
            }
        }
        boxes[0][0] = new float[]{minY / (float) side, minX / (float) side, (maxY + 1) / (float) side, (maxX + 1) / (float) side};
        classes[0][0] = 0f;
        scores[0][0] = inside / (float) ((maxX - minX + 1) * (maxY - minY + 1));
        count[0] = 1f;
    }
}
