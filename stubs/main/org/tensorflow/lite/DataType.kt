/*
 * Stand-in for TensorFlow Lite's DataType: the served AAR's native interpreter does not load on
 * this JVM. The stand-in models hold float tensors only.
 */
package org.tensorflow.lite

enum class DataType { FLOAT32 }
