package gr.a33.tiguanmfaprobe;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Mirrors the screen into an ImageReader once the user has given screen-capture consent, and keeps
 * the newest frame for the person guard. Enabled from a successful start until stop, or until the
 * system ends the projection.
 */
final class MediaProjectionCaptureController {
    private static MediaProjection projection;
    private static VirtualDisplay display;
    private static ImageReader reader;
    private static HandlerThread thread;
    private static Bitmap latest;
    private static boolean enabled;
    private static int width;
    private static int height;
    private static long frames;
    private static String lastFrameAt = "";
    private static String error = "";

    private MediaProjectionCaptureController() {
    }

    static synchronized boolean isEnabled() {
        return enabled;
    }

    static synchronized void start(Context context, int resultCode, Intent data) {
        stop();
        Context app = context.getApplicationContext();
        try {
            MediaProjectionManager manager = app.getSystemService(MediaProjectionManager.class);
            projection = manager == null || data == null ? null : manager.getMediaProjection(resultCode, data);
            if (projection == null) {
                error = "no MediaProjection for consent result " + resultCode;
                publish();
                return;
            }
            DisplayMetrics metrics = app.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
            thread = new HandlerThread("probe-media-projection");
            thread.start();
            Handler handler = new Handler(thread.getLooper());
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stop();
                }
            }, handler);
            reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            reader.setOnImageAvailableListener(MediaProjectionCaptureController::onImageAvailable, handler);
            display = projection.createVirtualDisplay("probe-capture", width, height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
            enabled = true;
            error = "";
            ProbeStore.get().addEvent("capture", "media-projection", "screen capture started");
        } catch (Throwable t) {
            error = t.toString();
            stop();
        }
        publish();
    }

    static synchronized void stop() {
        boolean wasEnabled = enabled;
        enabled = false;
        MediaProjection oldProjection = projection;
        projection = null;
        if (display != null) display.release();
        display = null;
        if (reader != null) reader.close();
        reader = null;
        if (thread != null) thread.quitSafely();
        thread = null;
        if (oldProjection != null) oldProjection.stop();
        if (latest != null) latest.recycle();
        latest = null;
        if (wasEnabled) ProbeStore.get().addEvent("capture", "media-projection", "screen capture stopped");
        publish();
    }

    static synchronized Bitmap latestFrame() {
        return latest == null ? null : latest.copy(Bitmap.Config.ARGB_8888, false);
    }

    private static void onImageAvailable(ImageReader source) {
        Image image = null;
        try {
            // acquireLatestImage can spin forever on some hosts; the reader holds at most two.
            image = source.acquireNextImage();
            if (image == null) return;
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int pixelStride = plane.getPixelStride();
            Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / pixelStride, image.getHeight(), Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(buffer);
            Bitmap frame = Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
            if (frame != padded) padded.recycle();
            onFrame(frame);
        } catch (Throwable t) {
            synchronized (MediaProjectionCaptureController.class) {
                error = t.toString();
            }
        } finally {
            if (image != null) image.close();
        }
    }

    /**
     * The one hand-off for a captured frame: it becomes the newest frame, replacing the last.
     */
    static synchronized void onFrame(Bitmap frame) {
        if (!enabled) {
            frame.recycle();
            return;
        }
        if (latest != null) latest.recycle();
        latest = frame;
        frames++;
        lastFrameAt = ProbeStore.timestamp();
        publish();
    }

    private static void publish() {
        JSONObject out = new JSONObject();
        ProbeUtils.put(out, "enabled", enabled);
        ProbeUtils.put(out, "width", width);
        ProbeUtils.put(out, "height", height);
        ProbeUtils.put(out, "frames", frames);
        ProbeUtils.put(out, "lastFrameAt", lastFrameAt);
        ProbeUtils.put(out, "error", error);
        ProbeStore.get().putSnapshot("mediaProjectionCapture", out);
    }
}
