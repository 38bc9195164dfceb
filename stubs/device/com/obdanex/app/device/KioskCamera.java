/*
 * Stand-in for the kiosk's camera hardware: a back camera ("0", sensor turned 90 degrees) and a
 * front camera ("1", sensor turned 270 degrees), added to Robolectric's CameraManager, whose
 * streams carry frames read from the image files (PNG or JPEG) of the folder named by the setting
 * kiosk.camera.frames, in name order and round again. Each upright picture is scaled to the stream
 * and turned as the sensor sees it, so the app's rotation makes it upright again. Without the
 * setting the cameras open but deliver no frames, as with a covered lens.
 */
package com.obdanex.app.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class KioskCamera {
    public static final String FRAMES_SETTING = "kiosk.camera.frames";

    private KioskCamera() {}

    public static void install() throws CameraAccessException {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        if (manager.getCameraIdList().length > 0) {
            return;
        }
        ShadowCameraManager cameras = Shadow.extract(manager);
        cameras.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, 90));
        cameras.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 270));
    }

    private static CameraCharacteristics characteristics(int lensFacing, int sensorOrientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        // YUV_420_888, PRIVATE and JPEG outputs.
        for (int format : new int[] {35, 34, 33}) {
            streams.addOutputSize(format, new Size(640, 480));
            streams.addOutputSize(format, new Size(320, 240));
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        return characteristics;
    }

    /**
     * The YUV_420_888 planes (Y, U, V; pixel stride 1) of frame number index for a width x height
     * stream whose pictures the app turns by rotationDegrees; null without frames.
     */
    static ByteBuffer[] frame(long index, int width, int height, int rotationDegrees) {
        String folder = System.getProperty(FRAMES_SETTING, "");
        File[] files = folder.isEmpty() ? null : new File(folder).listFiles((dir, name) -> name.matches("(?i).*\\.(png|jpe?g)"));
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        Bitmap picture = BitmapFactory.decodeFile(files[(int) (index % files.length)].getPath());
        boolean turned = rotationDegrees % 180 != 0;
        Bitmap upright = Bitmap.createScaledBitmap(picture, turned ? height : width, turned ? width : height, true);
        Matrix toSensor = new Matrix();
        toSensor.postRotate(360 - rotationDegrees);
        Bitmap raw = Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), toSensor, true);
        int[] pixels = new int[width * height];
        raw.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer y = ByteBuffer.allocateDirect(width * height);
        ByteBuffer u = ByteBuffer.allocateDirect(width * height / 4);
        ByteBuffer v = ByteBuffer.allocateDirect(width * height / 4);
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int pixel = pixels[row * width + column];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                y.put((byte) clamp(0.299 * r + 0.587 * g + 0.114 * b));
                if (row % 2 == 0 && column % 2 == 0) {
                    u.put((byte) clamp(-0.169 * r - 0.331 * g + 0.5 * b + 128));
                    v.put((byte) clamp(0.5 * r - 0.419 * g - 0.081 * b + 128));
                }
            }
        }
        return new ByteBuffer[] {y.rewind(), u.rewind(), v.rewind()};
    }

    static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
