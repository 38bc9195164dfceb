/*
 * Collects the fixed model names, asset paths, tensor sizes and tuning limits used by the face
 * recognition and anti-spoof code.
 */
package com.obdanex.app.face

object FaceRecognitionConfig {
    const val MODEL_ID = "facenet_512"
    const val MODEL_VERSION = "ondevice-face-recognition-android-main"
    const val MODEL_ASSET_PATH = "models/face_embedding.tflite"
    const val ANTI_SPOOF_MODEL_ID = "minifasnet_silent_face_anti_spoofing"
    const val ANTI_SPOOF_MODEL_VERSION = "silent-face-anti-spoofing-tflite"
    const val ANTI_SPOOF_MODEL_SCALE_2_7_ASSET_PATH = "models/spoof_model_scale_2_7.tflite"
    const val ANTI_SPOOF_MODEL_SCALE_4_0_ASSET_PATH = "models/spoof_model_scale_4_0.tflite"

    /**
     * preprocessBitmap in FaceImagePreprocessor resizes crops to this size, so one face gives 160
     * x 160 x 3 = 76800 floats.
     */
    const val INPUT_WIDTH = 160
    const val INPUT_HEIGHT = 160
    const val INPUT_CHANNELS = 3
    const val EMBEDDING_DIMENSION = 512

    const val DEFAULT_THRESHOLD = 0.75f
    const val MIN_THRESHOLD = 0.55f
    const val MAX_THRESHOLD = 0.90f
    const val DEFAULT_DIFFERENT_WORKER_GAP = 0.15f
    const val MIN_DIFFERENT_WORKER_GAP = 0.10f
    const val MAX_DIFFERENT_WORKER_GAP = 0.30f
    const val DEFAULT_ENROLLMENT_SAMPLE_COUNT = 5
    const val MIN_ENROLLMENT_SAMPLE_COUNT = 3
    const val DEFAULT_CAPTURE_TIMEOUT_MS = 8_000L
    const val DEFAULT_VALIDATION_FRAME_COUNT = 5
    const val DEFAULT_VALIDATION_WINDOW_MS = 2_000L
    const val DEFAULT_VALIDATION_REQUIRED_WIN_COUNT = 4
    const val ANTI_SPOOF_DEFAULT_THRESHOLD = 0.50f
    const val ANTI_SPOOF_SCALE_2_7 = 2.7f
    const val ANTI_SPOOF_SCALE_4_0 = 4.0f
    /**
     * Under the (value - mean) / scale rule in FaceImagePreprocessor, a mean of 0 and a scale of 1
     * leave channel values at 0..255.
     */
    const val ANTI_SPOOF_INPUT_MEAN = 0.0f
    const val ANTI_SPOOF_INPUT_SCALE = 1.0f
    const val ANTI_SPOOF_CHALLENGE_MARGIN = 0.08f
    const val ANTI_SPOOF_LIVE_CLASS_INDEX = 1

    /**
     * Listed in the same order as the 2.7 and 4.0 scale constants above.
     */
    val ANTI_SPOOF_MODEL_ASSET_PATHS = listOf(
        ANTI_SPOOF_MODEL_SCALE_2_7_ASSET_PATH,
        ANTI_SPOOF_MODEL_SCALE_4_0_ASSET_PATH,
    )

    /**
     * A batch of one followed by the 160, 160 and 3 input sizes; OUTPUT_SHAPE is a batch of one
     * 512-value embedding.
     */
    val INPUT_SHAPE = intArrayOf(1, INPUT_WIDTH, INPUT_HEIGHT, INPUT_CHANNELS)
    val OUTPUT_SHAPE = intArrayOf(1, EMBEDDING_DIMENSION)
}
