/*
 * Stand-in for ML Kit's Face (com.google.mlkit:face-detection is not served): the members the app
 * calls. The plain detector sees no head pose, so its faces have the angles of a frontal face.
 */
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face(val boundingBox: Rect, val headEulerAngleY: Float = 0f, val headEulerAngleZ: Float = 0f)
