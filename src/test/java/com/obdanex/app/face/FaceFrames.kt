package com.obdanex.app.face

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import java.io.File
import java.nio.file.Files

/** Upright 480x640 camera pictures for the camera stand-in: light face ovals on a dark room. */
object FaceFrames {
    /** A folder of pictures, each with the given faces; a face is (centre x, centre y, width) in pixels. */
    fun folder(vararg faces: Triple<Float, Float, Float>, pictures: Int = 2): String {
        val folder = Files.createTempDirectory("frames").toFile()
        repeat(pictures) { index ->
            val bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap).apply { drawColor(Color.rgb(40, 40, 48)) }
            val skin = Paint().apply { color = Color.rgb(225, 190, 160) }
            val feature = Paint().apply { color = Color.rgb(60, 40, 30) }
            faces.forEach { (x, y, width) ->
                val height = width * 1.3f
                canvas.drawOval(RectF(x - width / 2, y - height / 2, x + width / 2, y + height / 2), skin)
                canvas.drawCircle(x - width / 5, y - height / 8, width / 14, feature)
                canvas.drawCircle(x + width / 5, y - height / 8, width / 14, feature)
                canvas.drawRect(x - width / 6, y + height / 5, x + width / 6, y + height / 5 + width / 16, feature)
            }
            File(folder, "frame-$index.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return folder.path
    }

    val ONE_FACE = Triple(240f, 300f, 220f)
    val OTHER_FACE = Triple(150f, 420f, 160f)
}
