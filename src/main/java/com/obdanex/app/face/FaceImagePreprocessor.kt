/*
 * Turns CameraX frames into either float tensors for face models or a small JPEG data URL for
 * display. Each frame is copied from its YUV planes into NV21, sent through a JPEG round trip to
 * get a Bitmap, and rotated by the frame's rotation degrees before any crop, so face bounds are
 * read in the rotated bitmap's coordinates. The crop box is either padded by a fixed ratio or
 * scaled about the face centre, and it is always clamped to the image. The class keeps no state
 * between calls, and failures come back as an empty array or null.
 */
package com.obdanex.app.face

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.util.Base64
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

class FaceImagePreprocessor {
    /**
     * Uses the fixed embedding model settings from preprocessBitmap; an empty array means the
     * proxy had no image, decoding failed, or the clamped crop was empty.
     */
    fun preprocessImageProxy(
        imageProxy: ImageProxy,
        faceBounds: Rect,
    ): FloatArray {
        val bitmap = imageProxyToBitmap(imageProxy) ?: return FloatArray(0)
        val rotated = rotateBitmap(bitmap, imageProxy.imageInfo.rotationDegrees)
        return preprocessBitmap(rotated, faceBounds)
    }

    /**
     * Crops the padded face box and shrinks it so neither side exceeds DISPLAY_PHOTO_MAX_PX, never
     * enlarging it: a 720x540 crop scales by min(0.5, 0.667) = 0.5 to 360x270, while a 300x200
     * crop stays as it is. Returns null when no bitmap could be made or the box is empty.
     */
    fun createDisplayPhotoDataUrl(
        imageProxy: ImageProxy,
        faceBounds: Rect,
    ): String? {
        val bitmap = imageProxyToBitmap(imageProxy) ?: return null
        val rotated = rotateBitmap(bitmap, imageProxy.imageInfo.rotationDegrees)
        val croppedRect = clampAndPadFaceBounds(faceBounds, rotated.width, rotated.height)
        // An empty box, such as face bounds lying wholly outside the frame, would make
        // createBitmap throw, so it is turned into null here.
        if (croppedRect.width() <= 0 || croppedRect.height() <= 0) {
            return null
        }

        val cropped = Bitmap.createBitmap(
            rotated,
            croppedRect.left,
            croppedRect.top,
            croppedRect.width(),
            croppedRect.height(),
        )
        val scale = min(
            DISPLAY_PHOTO_MAX_PX.toFloat() / cropped.width.toFloat(),
            DISPLAY_PHOTO_MAX_PX.toFloat() / cropped.height.toFloat(),
        ).coerceAtMost(1f)
        val outputBitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                cropped,
                max(1, (cropped.width * scale).toInt()),
                max(1, (cropped.height * scale).toInt()),
                true,
            )
        } else {
            cropped
        }

        val baos = ByteArrayOutputStream()
        outputBitmap.compress(Bitmap.CompressFormat.JPEG, DISPLAY_PHOTO_JPEG_QUALITY, baos)
        // NO_WRAP keeps the Base64 text on a single line so it can sit inside the data URL.
        val encoded = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        return "data:image/jpeg;base64,$encoded"
    }

    /**
     * Default embedding input: channel values 0..255 are divided by 255 into 0..1, in RGB order,
     * and null bounds mean the whole bitmap is resized.
     */
    fun preprocessBitmap(
        bitmap: Bitmap,
        faceBounds: Rect? = null,
    ): FloatArray {
        return preprocessBitmapForModel(
            bitmap = bitmap,
            faceBounds = faceBounds,
            inputWidth = FaceRecognitionConfig.INPUT_WIDTH,
            inputHeight = FaceRecognitionConfig.INPUT_HEIGHT,
            mean = 0f,
            scale = 255f,
            faceCropScale = 1f,
            bgr = false,
        )
    }

    /**
     * Same path as preprocessImageProxy, but the caller chooses the size, normalization, crop
     * scale and channel order.
     */
    fun preprocessImageProxyForModel(
        imageProxy: ImageProxy,
        faceBounds: Rect,
        inputWidth: Int,
        inputHeight: Int,
        mean: Float,
        scale: Float,
        faceCropScale: Float = 1f,
        bgr: Boolean = false,
    ): FloatArray {
        val bitmap = imageProxyToBitmap(imageProxy) ?: return FloatArray(0)
        val rotated = rotateBitmap(bitmap, imageProxy.imageInfo.rotationDegrees)
        return preprocessBitmapForModel(
            bitmap = rotated,
            faceBounds = faceBounds,
            inputWidth = inputWidth,
            inputHeight = inputHeight,
            mean = mean,
            scale = scale,
            faceCropScale = faceCropScale,
            bgr = bgr,
        )
    }

    /**
     * Builds an interleaved tensor of height x width x 3 values, row by row, so 160x160 gives
     * 76800 floats. Each channel becomes (value - mean) / scale, so with mean 0 and scale 255 a
     * value of 255 becomes 1.0.
     */
    private fun preprocessBitmapForModel(
        bitmap: Bitmap,
        faceBounds: Rect?,
        inputWidth: Int,
        inputHeight: Int,
        mean: Float,
        scale: Float,
        faceCropScale: Float,
        bgr: Boolean,
    ): FloatArray {
        if (bitmap.width <= 0 || bitmap.height <= 0) return FloatArray(0)
        // A zero scale would divide every channel by zero, so it is rejected along with
        // non-positive sizes.
        if (inputWidth <= 0 || inputHeight <= 0 || scale == 0f) return FloatArray(0)
        // A crop scale above 1 grows the box about its centre; any scale of 1 or below falls back
        // to the fixed padding ratio.
        val croppedRect = when {
            faceBounds == null -> Rect(0, 0, bitmap.width, bitmap.height)
            faceCropScale > 1f -> clampAndScaleFaceBounds(
                faceBounds,
                bitmap.width,
                bitmap.height,
                faceCropScale,
            )
            else -> clampAndPadFaceBounds(faceBounds, bitmap.width, bitmap.height)
        }
        if (croppedRect.width() <= 0 || croppedRect.height() <= 0) return FloatArray(0)

        val cropped = Bitmap.createBitmap(
            bitmap,
            croppedRect.left,
            croppedRect.top,
            croppedRect.width(),
            croppedRect.height(),
        )
        // The crop is stretched to the exact input size, so its aspect ratio is not kept.
        val resized = Bitmap.createScaledBitmap(cropped, inputWidth, inputHeight, true)
        val pixels = IntArray(inputWidth * inputHeight)
        resized.getPixels(pixels, 0, inputWidth, 0, 0, inputWidth, inputHeight)

        // The loop writes three values per pixel, so this length matches only while INPUT_CHANNELS
        // is 3.
        val tensor = FloatArray(pixels.size * FaceRecognitionConfig.INPUT_CHANNELS)
        var index = 0
        for (pixel in pixels) {
            // getPixels returns packed ARGB ints; alpha is dropped, and red, green and blue come
            // from bits 16-23, 8-15 and 0-7.
            val r = (((pixel shr 16) and 0xFF) - mean) / scale
            val g = (((pixel shr 8) and 0xFF) - mean) / scale
            val b = ((pixel and 0xFF) - mean) / scale
            if (bgr) {
                tensor[index++] = b
                tensor[index++] = g
                tensor[index++] = r
            } else {
                tensor[index++] = r
                tensor[index++] = g
                tensor[index++] = b
            }
        }
        return tensor
    }

    /**
     * Goes through JPEG because YuvImage offers only JPEG output, which BitmapFactory then
     * decodes; returns null when the proxy has no underlying Image or decoding fails.
     */
    private fun imageProxyToBitmap(imageProxy: ImageProxy): Bitmap? {
        val image = imageProxy.image ?: return null
        val nv21 = yuv420888ToNv21(image)
        val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
        val out = ByteArrayOutputStream()
        yuvImage.compressToJpeg(Rect(0, 0, image.width, image.height), JPEG_QUALITY, out)
        val bytes = out.toByteArray()
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * Reads every sample through its plane's row and pixel strides, so padded or interleaved plane
     * layouts are flattened into a tight array. The size is width*height bytes of Y plus half that
     * for chroma: 640x480 gives 307200 + 153600 = 460800 bytes.
     */
    private fun yuv420888ToNv21(image: Image): ByteArray {
        val ySize = image.width * image.height
        val uvSize = image.width * image.height / 2
        val nv21 = ByteArray(ySize + uvSize)

        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        val yBuffer = yPlane.buffer
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer

        var offset = 0
        for (row in 0 until image.height) {
            val rowOffset = row * yPlane.rowStride
            for (col in 0 until image.width) {
                nv21[offset++] = yBuffer.get(rowOffset + col * yPlane.pixelStride)
            }
        }

        // NV21 stores chroma after the Y plane as interleaved V/U pairs.
        for (row in 0 until image.height / 2) {
            // Chroma is subsampled by two in both directions, so only a quarter-size grid of V/U
            // pairs is read.
            val uRowOffset = row * uPlane.rowStride
            val vRowOffset = row * vPlane.rowStride
            for (col in 0 until image.width / 2) {
                nv21[offset++] = vBuffer.get(vRowOffset + col * vPlane.pixelStride)
                nv21[offset++] = uBuffer.get(uRowOffset + col * uPlane.pixelStride)
            }
        }
        return nv21
    }

    private fun rotateBitmap(
        bitmap: Bitmap,
        rotationDegrees: Int,
    ): Bitmap {
        // Zero degrees returns the same bitmap without making a copy.
        if (rotationDegrees == 0) return bitmap
        val matrix = Matrix().apply {
            postRotate(rotationDegrees.toFloat())
        }
        // The filter flag smooths sampling, and for 90 or 270 degrees the result has width and
        // height swapped.
        return Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true,
        )
    }

    /**
     * Grows each side by FACE_CROP_PADDING_RATIO of the face size, then clamps to the image: a
     * 100x100 face at (50, 50, 150, 150) pads by 16 to (34, 34, 166, 166), while a face touching
     * the left edge keeps left at 0.
     */
    private fun clampAndPadFaceBounds(
        faceBounds: Rect,
        imageWidth: Int,
        imageHeight: Int,
    ): Rect {
        val horizontalPadding = (faceBounds.width() * FACE_CROP_PADDING_RATIO).toInt()
        val verticalPadding = (faceBounds.height() * FACE_CROP_PADDING_RATIO).toInt()
        return Rect(
            max(0, faceBounds.left - horizontalPadding),
            max(0, faceBounds.top - verticalPadding),
            min(imageWidth, faceBounds.right + horizontalPadding),
            min(imageHeight, faceBounds.bottom + verticalPadding),
        )
    }

    /**
     * Scales the box about its centre and clamps it, so near an edge the crop becomes off-centre:
     * centre (100, 100), width 100 and scale 2.7 give a width of 270, left -35 clamped to 0, and
     * right 235.
     */
    private fun clampAndScaleFaceBounds(
        faceBounds: Rect,
        imageWidth: Int,
        imageHeight: Int,
        scale: Float,
    ): Rect {
        val centerX = faceBounds.centerX().toFloat()
        val centerY = faceBounds.centerY().toFloat()
        val scaledWidth = faceBounds.width() * scale
        val scaledHeight = faceBounds.height() * scale
        val left = (centerX - scaledWidth / 2f).toInt()
        val top = (centerY - scaledHeight / 2f).toInt()
        val right = (centerX + scaledWidth / 2f).toInt()
        val bottom = (centerY + scaledHeight / 2f).toInt()
        return Rect(
            max(0, left),
            max(0, top),
            min(imageWidth, right),
            min(imageHeight, bottom),
        )
    }

    companion object {
        const val CHANNEL_COUNT = 3
        private const val FACE_CROP_PADDING_RATIO = 0.16f
        private const val DISPLAY_PHOTO_MAX_PX = 360
        private const val DISPLAY_PHOTO_JPEG_QUALITY = 82
        /**
         * Quality of the intermediate JPEG used to decode frames, kept separate from the display
         * photo quality.
         */
        private const val JPEG_QUALITY = 90
    }
}
