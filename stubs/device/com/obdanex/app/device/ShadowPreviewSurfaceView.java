/*
 * Stand-in for the display's compositor: Robolectric never creates a SurfaceView's surface, so a
 * camera preview would wait for it for ever. Here a surface exists and is reported created and
 * changed as soon as the view asks for a fixed size, as on a device.
 */
package com.obdanex.app.device;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowPreviewSurfaceView extends ShadowSurfaceView {
    private final PreviewHolder holder = new PreviewHolder();

    @Implementation
    @Override
    protected PreviewHolder getHolder() {
        return holder;
    }

    static class PreviewHolder extends FakeSurfaceHolder {
        private final Surface surface = new Surface() {
            // A window surface the compositor has created.
            @Override
            public boolean isValid() {
                return true;
            }
        };
        private final Rect frame = new Rect();

        @Override
        public void setFixedSize(int width, int height) {
            boolean created = !frame.isEmpty();
            frame.set(0, 0, width, height);
            for (Callback callback : getCallbacks().toArray(new Callback[0])) {
                if (!created) {
                    callback.surfaceCreated(this);
                }
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(frame);
        }
    }
}
