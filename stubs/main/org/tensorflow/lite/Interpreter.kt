/*
 * Stand-in for TensorFlow Lite's Interpreter: the served AAR carries only Android-built native
 * code, which does not load on this JVM. It reads a stand-in model file (stubs/assets/models/), a
 * text that declares one input and one output tensor and the one operation between them:
 *   input FLOAT32 1 160 160 3
 *   output FLOAT32 1 512
 *   embed GRID SEED INNER average-pools each channel of the central INNER part (a fraction of each
 *                         side) of an NHWC image into GRID x GRID cells, centres them and projects
 *                         them with a seeded Gaussian matrix onto the output, L2-normalised: alike
 *                         images give alike vectors
 *   contrast LEVEL GAIN   scores an image by the standard deviation s of its values: logits
 *                         [GAIN * (LEVEL - s), GAIN * (s - LEVEL), 0], flat images against textured
 */
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import kotlin.math.sqrt

class Interpreter(model: ByteBuffer) : AutoCloseable {
    private val input: Tensor
    private val output: Tensor
    private val operation: List<String>

    init {
        val bytes = ByteArray(model.capacity())
        model.duplicate().apply { rewind() }.get(bytes)
        val lines = String(bytes, Charsets.UTF_8).lines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }.associate { line ->
                line.split(Regex("\\s+")).let { it[0] to it.drop(1) }
            }
        fun tensor(name: String) = requireNotNull(lines[name]) { "model_tensor_missing_$name" }
            .let { Tensor(DataType.valueOf(it[0]), it.drop(1).map(String::toInt).toIntArray()) }
        input = tensor("input")
        output = tensor("output")
        operation = requireNotNull(lines.entries.firstOrNull { it.key == "embed" || it.key == "contrast" }) { "model_operation_missing" }
            .let { listOf(it.key) + it.value }
    }

    fun getInputTensor(index: Int): Tensor = input.also { require(index == 0) }
    fun getOutputTensor(index: Int): Tensor = output.also { require(index == 0) }

    /** Reads float input from a ByteBuffer and writes into a ByteBuffer or a nested FloatArray. */
    fun run(inputData: Any, outputData: Any) {
        val source = (inputData as ByteBuffer).duplicate().order(ByteOrder.nativeOrder()).apply { rewind() }.asFloatBuffer()
        require(source.remaining() == input.numElements()) { "Input buffer holds ${source.remaining()} values, the model takes ${input.numElements()}" }
        val values = FloatArray(source.remaining()).also { source.get(it) }
        val result = if (operation[0] == "embed") {
            embed(values, operation[1].toInt(), operation[2].toLong(), operation[3].toFloat())
        } else {
            contrast(values, operation[1].toFloat(), operation[2].toFloat())
        }
        when (outputData) {
            is ByteBuffer -> result.forEach { outputData.putFloat(it) }
            is Array<*> -> (outputData[0] as FloatArray).also { require(it.size == result.size) }.let { result.copyInto(it) }
            else -> throw IllegalArgumentException("Unsupported output ${outputData.javaClass}")
        }
    }

    override fun close() {}

    private fun embed(values: FloatArray, grid: Int, seed: Long, inner: Float): FloatArray {
        val (_, height, width, channels) = input.shape()
        val top = (height * (1 - inner) / 2).toInt()
        val left = (width * (1 - inner) / 2).toInt()
        val innerHeight = height - 2 * top
        val innerWidth = width - 2 * left
        val pooled = FloatArray(grid * grid * channels)
        for (y in 0 until innerHeight) for (x in 0 until innerWidth) for (c in 0 until channels) {
            pooled[((y * grid / innerHeight) * grid + x * grid / innerWidth) * channels + c] += values[((y + top) * width + x + left) * channels + c]
        }
        val mean = pooled.average().toFloat()
        val random = Random(seed)
        val result = FloatArray(output.numElements()) { pooled.fold(0f) { sum, value -> sum + (value - mean) * random.nextGaussian().toFloat() } }
        val norm = sqrt(result.fold(0f) { sum, value -> sum + value * value })
        return if (norm > 0f) FloatArray(result.size) { result[it] / norm } else result
    }

    private fun contrast(values: FloatArray, level: Float, gain: Float): FloatArray {
        val mean = values.average()
        val deviation = sqrt(values.fold(0.0) { sum, value -> sum + (value - mean) * (value - mean) } / values.size).toFloat()
        return FloatArray(output.numElements()).also {
            it[0] = gain * (level - deviation)
            it[1] = gain * (deviation - level)
        }
    }
}
