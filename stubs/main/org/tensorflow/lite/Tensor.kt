/*
 * Stand-in for TensorFlow Lite's Tensor: a shape and a type, as the model file declares them.
 */
package org.tensorflow.lite

class Tensor internal constructor(private val dataType: DataType, private val shape: IntArray) {
    fun shape(): IntArray = shape.copyOf()
    fun dataType(): DataType = dataType
    internal fun numElements(): Int = shape.fold(1) { acc, value -> acc * value }
}
