/*
 * Stand-in for the camera stream's image buffers: Robolectric's ImageReader delivers no pixels, so
 * each image this one hands out has the planes of the frame the camera stand-in last posted to it.
 */
package com.obdanex.app.device;

import android.media.ImageReader;
import android.view.Surface;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ImageReader.class)
public class ShadowFrameImageReader extends ShadowImageReader {
    private static final Map<ImageReader, ByteBuffer[]> FRAMES = Collections.synchronizedMap(new WeakHashMap<>());

    /** The reader whose surface this is, or null for another surface (a preview's). */
    static ImageReader readerOf(Surface surface) {
        if (!surface.getClass().getName().startsWith(ShadowImageReader.class.getName())) {
            return null;
        }
        return ReflectionHelpers.getField(ReflectionHelpers.getField(surface, "this$0"), "imageReader");
    }

    /** Posts one frame to the reader, as a camera filling its next buffer. */
    static void post(ImageReader reader, Surface surface, ByteBuffer[] planes) {
        FRAMES.put(reader, planes);
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowFrameImage extends ShadowSurfaceImage {
        @RealObject private Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long readerUsage) throws ClassNotFoundException {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            ByteBuffer[] planes = FRAMES.get(reader);
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object result = Array.newInstance(planeClass, numPlanes);
            for (int index = 0; index < numPlanes; index++) {
                int rowStride = index == 0 ? reader.getWidth() : reader.getWidth() / 2;
                Array.set(result, index, ReflectionHelpers.callConstructor(planeClass,
                    ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, rowStride),
                    ClassParameter.from(int.class, 1),
                    ClassParameter.from(ByteBuffer.class, planes[index].duplicate())));
            }
            return result;
        }
    }
}
