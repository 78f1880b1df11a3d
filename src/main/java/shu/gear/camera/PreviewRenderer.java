package shu.gear.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * The capture session's target for the watch preview: an ImageReader of YUV_420_888 frames.
 * Each frame becomes a bitmap that covers the viewport (aspect kept, scaled to fill), handed to
 * the {@link FrameListener} on the renderer's own thread.
 */
public class PreviewRenderer {
    /** Receives each preview frame, on the renderer's thread. */
    public interface FrameListener {
        void onFrame(Bitmap bitmap);
    }

    protected final Handler handler;
    private final HandlerThread thread;
    private final ImageReader reader;
    private final FrameListener listener;
    private final int bitmapWidth;
    private final int bitmapHeight;

    public PreviewRenderer(Context context, Size frameSize, Size viewportSize, FrameListener listener) {
        this.listener = listener;
        // Example: a 640x480 frame for a 360x360 viewport gives a 480x360 bitmap.
        float scale = Math.max((float) viewportSize.getWidth() / frameSize.getWidth(),
                (float) viewportSize.getHeight() / frameSize.getHeight());
        bitmapWidth = Math.round(frameSize.getWidth() * scale);
        bitmapHeight = Math.round(frameSize.getHeight() * scale);
        thread = new HandlerThread("PreviewRenderer");
        thread.start();
        handler = new Handler(thread.getLooper());
        reader = ImageReader.newInstance(frameSize.getWidth(), frameSize.getHeight(),
                ImageFormat.YUV_420_888, 2);
        reader.setOnImageAvailableListener(this::renderFrame, handler);
    }

    public Surface getSurface() {
        return reader.getSurface();
    }

    /** Closes the reader and ends the thread once the frame in hand is done. */
    public void release() {
        handler.post(reader::close);
        thread.quitSafely();
    }

    private void renderFrame(ImageReader imageReader) {
        Bitmap frame;
        // Older frames are dropped; the Image is closed so the reader can deliver the next one.
        try (Image image = imageReader.acquireLatestImage()) {
            if (image == null) {
                return;
            }
            frame = convert(image);
        }
        Bitmap bitmap = Bitmap.createScaledBitmap(frame, bitmapWidth, bitmapHeight, true);
        if (bitmap != frame) {
            frame.recycle();
        }
        listener.onFrame(bitmap);
    }

    /**
     * Converts a YUV_420_888 image to an ARGB bitmap of the image's size (full-range BT.601, as
     * camera YUV is), reading the planes through their row and pixel strides.
     */
    protected Bitmap convert(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        // U and V always share their strides.
        int[] pixels = toArgb(planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), width, height,
                planes[0].getRowStride(), planes[0].getPixelStride(), planes[1].getRowStride(),
                planes[1].getPixelStride());
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * YUV 4:2:0 planes to ARGB pixels, reading each plane through its row and pixel strides; the
     * U and V planes are at half resolution and share their strides.
     */
    static int[] toArgb(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, int width, int height,
                        int yRowStride, int yPixelStride, int uvRowStride, int uvPixelStride) {
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int y = yBuffer.get(row * yRowStride + col * yPixelStride) & 0xff;
                int uvIndex = (row >> 1) * uvRowStride + (col >> 1) * uvPixelStride;
                int u = (uBuffer.get(uvIndex) & 0xff) - 128;
                int v = (vBuffer.get(uvIndex) & 0xff) - 128;
                // Coefficients times 1024: 1.402, 0.344, 0.714, 1.772
                int r = clamp(y + ((1436 * v) >> 10));
                int g = clamp(y - ((352 * u + 731 * v) >> 10));
                int b = clamp(y + ((1815 * u) >> 10));
                pixels[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return pixels;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
