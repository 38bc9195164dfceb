/*
 * Maps a detected face count to a status code: zero or below gives NO_FACE, above one gives
 * MULTIPLE_FACES, and exactly one gives SUCCESS without a reason.
 */
package com.obdanex.app.face

class FaceDetectionAnalyzer {
  fun classifyFaceCount(faceCount: Int): FaceDetectionAnalyzerResult {
    return when {
      faceCount <= 0 -> FaceDetectionAnalyzerResult("NO_FACE", faceCount, "no_face_detected")
      faceCount > 1 -> FaceDetectionAnalyzerResult("MULTIPLE_FACES", faceCount, "multiple_faces_detected")
      else -> FaceDetectionAnalyzerResult("SUCCESS", faceCount)
    }
  }
}
