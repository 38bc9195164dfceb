/*
 * Stand-in for ML Kit's face detector: a plain detector that finds faces in the luma plane of a
 * YUV_420_888 frame. The frame is averaged into cells about 1/64 of its longer side; cells clearly
 * brighter than the frame's median luma form regions, and each region of face size and shape
 * (taller than wide, mostly filled, like an oval) is one face. Boxes are in upright coordinates,
 * after the frame's rotation, as ML Kit reports them.
 */
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class FaceDetector internal constructor(val options: FaceDetectorOptions) : AutoCloseable {
    fun process(image: InputImage): Task<List<Face>> =
        try {
            Tasks.forResult(detect(image))
        } catch (error: Exception) {
            Tasks.forException(error)
        }

    override fun close() {}

    private fun detect(image: InputImage): List<Face> {
        val plane = requireNotNull(image.planes) { "YUV_420_888 planes required" }[0]
        val luma = plane.buffer
        val width = image.width
        val height = image.height
        val cell = maxOf(1, maxOf(width, height) / 64)
        val columns = width / cell
        val rows = height / cell
        val cells = IntArray(columns * rows) { index ->
            val left = (index % columns) * cell
            val top = (index / columns) * cell
            var sum = 0
            for (y in top until top + cell) for (x in left until left + cell) {
                sum += luma.get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xff
            }
            sum / (cell * cell)
        }
        val median = cells.sorted()[cells.size / 2]
        val bright = BooleanArray(cells.size) { cells[it] >= median + MIN_CONTRAST }
        val faces = mutableListOf<Face>()
        val seen = BooleanArray(cells.size)
        for (start in cells.indices) {
            if (!bright[start] || seen[start]) continue
            // Flood fill of one bright region, tracking its box in cells.
            var area = 0
            var left = columns; var top = rows; var right = -1; var bottom = -1
            val stack = ArrayDeque(listOf(start))
            seen[start] = true
            while (stack.isNotEmpty()) {
                val index = stack.removeLast()
                val x = index % columns
                val y = index / columns
                area++
                left = minOf(left, x); right = maxOf(right, x); top = minOf(top, y); bottom = maxOf(bottom, y)
                for ((nx, ny) in listOf(x - 1 to y, x + 1 to y, x to y - 1, x to y + 1)) {
                    val next = ny * columns + nx
                    if (nx in 0 until columns && ny in 0 until rows && bright[next] && !seen[next]) {
                        seen[next] = true
                        stack.addLast(next)
                    }
                }
            }
            val boxWidth = right - left + 1
            val boxHeight = bottom - top + 1
            val upright = upright(Rect(left * cell, top * cell, (right + 1) * cell, (bottom + 1) * cell), width, height, image.rotationDegrees)
            val aspect = upright.height().toFloat() / upright.width()
            if (area >= MIN_AREA_CELLS && area >= boxWidth * boxHeight / 2 && aspect in 1.0f..2.0f) faces += Face(upright)
        }
        return faces
    }

    /** Maps a box on the raw frame to the frame turned upright by rotationDegrees clockwise. */
    private fun upright(box: Rect, width: Int, height: Int, rotationDegrees: Int): Rect =
        when (rotationDegrees) {
            90 -> Rect(height - box.bottom, box.left, height - box.top, box.right)
            180 -> Rect(width - box.right, height - box.bottom, width - box.left, height - box.top)
            270 -> Rect(box.top, width - box.right, box.bottom, width - box.left)
            else -> box
        }

    private companion object {
        const val MIN_CONTRAST = 40
        const val MIN_AREA_CELLS = 48
    }
}
