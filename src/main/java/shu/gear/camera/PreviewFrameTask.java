package shu.gear.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;

/**
 * Turns one NV21 preview frame into a screen-sized bitmap in the background: scaled to the display
 * size, turned by the rotation, mirrored for the front camera and centred on the screen. The
 * result goes to the listener on the main thread.
 */
public class PreviewFrameTask extends AsyncTask<Void, Void, Bitmap> {

    /** Receives the finished frame on the main thread. */
    public interface OnFrameListener {
        void onFrame(Bitmap bitmap);
    }

    private final byte[] data;
    private final int displayWidth;
    private final int displayHeight;
    private final int previewWidth;
    private final int previewHeight;
    private final int screenWidth;
    private final int screenHeight;
    private final int rotation;
    private final int facing;
    private OnFrameListener listener;

    public PreviewFrameTask(byte[] data, int displayWidth, int displayHeight, int previewWidth, int previewHeight,
            int screenWidth, int screenHeight, int rotation, int facing) {
        this.data = data;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.rotation = rotation;
        this.facing = facing;
    }

    public void setListener(OnFrameListener listener) {
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap frame = Bitmap.createBitmap(toArgb(data, previewWidth, previewHeight), previewWidth, previewHeight,
                Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.postScale((float) displayWidth / previewWidth, (float) displayHeight / previewHeight);
        matrix.postTranslate(-displayWidth / 2f, -displayHeight / 2f);
        matrix.postRotate(rotation);
        // Facing 1 is the front camera, shown mirrored like a mirror.
        if (facing == 1) {
            matrix.postScale(-1f, 1f);
        }
        matrix.postTranslate(screenWidth / 2f, screenHeight / 2f);
        Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
        new Canvas(bitmap).drawBitmap(frame, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        frame.recycle();
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (listener != null) {
            listener.onFrame(bitmap);
        }
    }

    /** NV21 (a Y plane, then interleaved V and U at half resolution) to ARGB, BT.601 in fixed point. */
    private static int[] toArgb(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int row = 0, index = 0; row < height; row++) {
            int uvIndex = frameSize + (row >> 1) * width;
            int u = 0;
            int v = 0;
            for (int col = 0; col < width; col++, index++) {
                int y = Math.max((nv21[index] & 0xff) - 16, 0) * 1192;
                if ((col & 1) == 0) {
                    v = (nv21[uvIndex++] & 0xff) - 128;
                    u = (nv21[uvIndex++] & 0xff) - 128;
                }
                int r = clamp(y + 1634 * v);
                int g = clamp(y - 833 * v - 400 * u);
                int b = clamp(y + 2066 * u);
                argb[index] = 0xff000000 | (r << 6 & 0xff0000) | (g >> 2 & 0xff00) | (b >> 10 & 0xff);
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 262143);
    }
}
