package shu.gear.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;

import java.nio.ByteBuffer;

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

    /** NV21: a Y plane, then V and U interleaved at half resolution. */
    private static int[] toArgb(byte[] nv21, int width, int height) {
        int frameSize = width * height;
        ByteBuffer v = ByteBuffer.wrap(nv21, frameSize, frameSize / 2).slice();
        ByteBuffer u = ByteBuffer.wrap(nv21, frameSize + 1, frameSize / 2 - 1).slice();
        return PreviewRenderer.toArgb(ByteBuffer.wrap(nv21), u, v, width, height, width, 1, width, 2);
    }
}
