/*
 * Turns each camera frame into a Bitmap in three steps: it packs the frame's YUV_420_888 planes
 * into one NV21 byte array, copies that into a RenderScript input allocation, and runs the YUV to
 * RGB intrinsic into an RGBA output. Both allocations are sized once from frameSize, so convert
 * relies on every image having that size. release queues the destruction of the RenderScript
 * objects on the renderer's handler, then lets the base class release.
 */
package shu.gear.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Size;

import java.nio.ByteBuffer;

/**
 * A {@link PreviewRenderer} that converts the frames with RenderScript's YUV to RGB intrinsic
 * instead of plain Java.
 */
public class AllocationPreviewRenderer extends PreviewRenderer {
    private final RenderScript renderScript;
    private final ScriptIntrinsicYuvToRGB script;
    private final Allocation input;
    private final Allocation output;

    public AllocationPreviewRenderer(Context context, Size frameSize, Size viewportSize,
                                     FrameListener listener) {
        super(context, frameSize, viewportSize, listener);
        int width = frameSize.getWidth();
        int height = frameSize.getHeight();
        renderScript = RenderScript.create(context);
        // Element.U8_4 makes the intrinsic produce four-byte pixels, matching the RGBA_8888 output
        // allocation.
        script = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
        // NV21 in: the Y plane, then interleaved V and U at half resolution.
        input = Allocation.createSized(renderScript, Element.U8(renderScript), width * height * 3 / 2);
        output = Allocation.createTyped(renderScript,
                Type.createXY(renderScript, Element.RGBA_8888(renderScript), width, height));
        script.setInput(input);
    }

    @Override
    public void release() {
        // Runs on the renderer's thread after the frame in hand.
        handler.post(() -> {
            input.destroy();
            output.destroy();
            script.destroy();
            renderScript.destroy();
        });
        super.release();
    }

    @Override
    protected Bitmap convert(Image image) {
        input.copyFrom(toNv21(image));
        script.forEach(output);
        // ARGB_8888 also holds four bytes per pixel, so copyTo can fill the bitmap from the RGBA
        // output allocation.
        Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        output.copyTo(bitmap);
        return bitmap;
    }

    /** Packs a YUV_420_888 image into NV21 bytes, reading the planes through their strides. */
    private static byte[] toNv21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        // For example, a 640x480 frame needs 307200 Y bytes plus 153600 interleaved V and U bytes,
        // 460800 bytes in all.
        byte[] nv21 = new byte[width * height * 3 / 2];
        int i = 0;
        ByteBuffer yBuffer = planes[0].getBuffer();
        int rowStride = planes[0].getRowStride();
        int pixelStride = planes[0].getPixelStride();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Each Y byte is addressed through the row and pixel strides, so any padding at
                // the end of a plane row is skipped.
                nv21[i++] = yBuffer.get(row * rowStride + col * pixelStride);
            }
        }
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        rowStride = planes[1].getRowStride();
        pixelStride = planes[1].getPixelStride();
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // Plane 1's strides are used for both chroma planes, so one index reads U and V
                // alike. Each 2x2 pixel block gets one V byte followed by one U byte, which is the
                // NV21 order.
                int index = row * rowStride + col * pixelStride;
                nv21[i++] = vBuffer.get(index);
                nv21[i++] = uBuffer.get(index);
            }
        }
        return nv21;
    }
}
