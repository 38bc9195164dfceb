/*
 * Stand-in for the platform's YUV-to-JPEG encoder, which Robolectric lacks: the NV21 picture is
 * turned into RGB and written by the (native graphics) JPEG encoder of Bitmap.compress.
 */
package com.obdanex.app.device;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import java.io.OutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Unlike the platform, which also encodes YUY2 and honours the image's strides, only NV21 is
 * handled here, and rows are read at the image width.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        if (image.getYuvFormat() != ImageFormat.NV21) {
            throw new IllegalArgumentException("Only NV21 is encoded here");
        }
        byte[] data = image.getYuvData();
        int width = image.getWidth();
        int chroma = width * image.getHeight();
        int[] pixels = new int[rectangle.width() * rectangle.height()];
        for (int row = 0; row < rectangle.height(); row++) {
            for (int column = 0; column < rectangle.width(); column++) {
                int x = rectangle.left + column;
                int y = rectangle.top + row;
                int luma = data[y * width + x] & 0xff;
                int pair = chroma + (y / 2) * width + (x / 2) * 2;
                int v = (data[pair] & 0xff) - 128;
                int u = (data[pair + 1] & 0xff) - 128;
                pixels[row * rectangle.width() + column] = 0xff000000
                    | KioskCamera.clamp(luma + 1.402 * v) << 16
                    | KioskCamera.clamp(luma - 0.344 * u - 0.714 * v) << 8
                    | KioskCamera.clamp(luma + 1.772 * u);
            }
        }
        return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
