package com.obdanex.app.face

public class FaceDetectionAnalyzer {
  /**
   * Zero or negative counts count as no face. Only exactly one face succeeds.
   */
  public fun classifyFaceCount(faceCount: Int): FaceDetectionAnalyzerResult {
    val result: FaceDetectionAnalyzerResult =
        when {
          faceCount <= 0 -> FaceDetectionAnalyzerResult("NO_FACE", faceCount, "no_face_detected")
          faceCount > 1 ->
              FaceDetectionAnalyzerResult("MULTIPLE_FACES", faceCount, "multiple_faces_detected")
          else -> FaceDetectionAnalyzerResult("SUCCESS", faceCount)
        }
    return result
  }
}
