package com.obdanex.app.face

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import java.io.File
import java.nio.file.Files

/** Upright 480x640 camera pictures for the camera stand-in: light face ovals in a dark room. */
object FaceFrames {
    /** A face centred at (x, y), width pixels wide; a dark-featured face wears dark glasses and a beard. */
    data class Face(val x: Float, val y: Float, val width: Float, val darkFeatured: Boolean = false)

    val WORKER = Face(240f, 300f, 220f)
    val STRANGER = Face(240f, 300f, 220f, darkFeatured = true)
    val LEFT = Face(120f, 320f, 160f)
    val RIGHT = Face(360f, 320f, 160f)

    /** A folder of pictures, each showing the given faces. */
    fun folder(vararg faces: Face, pictures: Int = 2): String {
        val folder = Files.createTempDirectory("frames").toFile()
        val skin = Paint().apply { color = Color.rgb(225, 190, 160) }
        val feature = Paint().apply { color = Color.rgb(60, 40, 30) }
        repeat(pictures) { index ->
            val bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap).apply { drawColor(Color.rgb(40, 40, 48)) }
            faces.forEach { (x, y, width, darkFeatured) ->
                val height = width * 1.3f
                canvas.drawOval(RectF(x - width / 2, y - height / 2, x + width / 2, y + height / 2), skin)
                if (darkFeatured) {
                    canvas.drawRect(x - width * 0.4f, y - height * 0.2f, x + width * 0.4f, y - height * 0.05f, feature)
                    canvas.drawOval(RectF(x - width * 0.3f, y + height * 0.12f, x + width * 0.3f, y + height * 0.45f), feature)
                } else {
                    canvas.drawCircle(x - width / 5, y - height / 8, width / 14, feature)
                    canvas.drawCircle(x + width / 5, y - height / 8, width / 14, feature)
                    canvas.drawRect(x - width / 6, y + height / 5, x + width / 6, y + height / 5 + width / 16, feature)
                }
            }
            File(folder, "frame-$index.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return folder.path
    }
}
