/*
 * Stand-in for ML Kit's FaceDetectorOptions: the modes the app sets. The plain detector has one
 * mode, so they are kept but change nothing.
 */
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(val performanceMode: Int, val landmarkMode: Int, val classificationMode: Int) {
    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST
        private var landmarkMode = LANDMARK_MODE_NONE
        private var classificationMode = CLASSIFICATION_MODE_NONE

        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
        fun setLandmarkMode(mode: Int) = apply { landmarkMode = mode }
        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }
        fun build() = FaceDetectorOptions(performanceMode, landmarkMode, classificationMode)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val LANDMARK_MODE_NONE = 1
        const val CLASSIFICATION_MODE_NONE = 1
    }
}
