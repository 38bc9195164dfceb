/*
 * Stand-in for ML Kit's FaceDetection entry point.
 */
package com.google.mlkit.vision.face

object FaceDetection {
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}
