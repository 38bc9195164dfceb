/*
 * Stand-in for the camera's capture sessions: Robolectric's sessions deliver no image data, so a
 * repeating request here streams the camera stand-in's frames (KioskCamera) at 10 per second into
 * each image reader it targets, each with its capture result (sensor timestamp = the reader's
 * image number), until the request is stopped or the session closed.
 */
package com.obdanex.app.device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Callbacks here fire once per image-reader target on each tick, with the frame counter passed as
 * both timestamp and frame number, whereas the platform reports one capture per request covering
 * all its targets; a target that is not an image reader, such as a preview surface, gets no frames
 * and triggers no callbacks.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowFrameCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static final ScheduledExecutorService SENSOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "camera-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    @RealObject private CameraCaptureSessionImpl session;
    private ScheduledFuture<?> stream;
    private long frameNumber;

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler) throws CameraAccessException {
        return stream(request, callback, handler::post);
    }

    @Implementation
    protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor, CaptureCallback callback) throws CameraAccessException {
        return stream(request, callback, executor);
    }

    @Implementation
    protected synchronized void stopRepeating() {
        if (stream != null) {
            stream.cancel(false);
        }
    }

    @Implementation
    @Override
    protected void close() {
        stopRepeating();
        super.close();
    }

    private synchronized int stream(CaptureRequest request, CaptureCallback callback, Executor executor) throws CameraAccessException {
        stopRepeating();
        CameraDeviceImpl device = ReflectionHelpers.getField(session, "mDeviceImpl");
        CameraCharacteristics camera = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class).getCameraCharacteristics(device.getId());
        int sensor = camera.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // The app's display stays at rotation 0, so its pictures turn by the sensor's angle, the
        // other way round for the front camera.
        int rotation = camera.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT ? sensor : (360 - sensor) % 360;
        stream = SENSOR.scheduleWithFixedDelay(() -> {
            for (Surface target : request.getTargets()) {
                ImageReader reader = ShadowFrameImageReader.readerOf(target);
                ByteBuffer[] frame = reader == null ? null : KioskCamera.frame(frameNumber, reader.getWidth(), reader.getHeight(), rotation);
                if (frame == null) {
                    continue;
                }
                ShadowFrameImageReader.post(reader, target, frame);
                long timestamp = ++frameNumber;
                TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.SENSOR_TIMESTAMP, timestamp).build();
                executor.execute(() -> {
                    callback.onCaptureStarted(session, request, timestamp, timestamp);
                    callback.onCaptureCompleted(session, request, result);
                });
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
        // Every call returns the fixed sequence id 1, unlike the platform, which gives each
        // repeating request its own id.
        return 1;
    }
}
