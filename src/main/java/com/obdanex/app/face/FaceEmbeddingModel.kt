/*
 * Loads a TensorFlow Lite model from an app asset and turns a preprocessed face array of 76800
 * floats into an embedding vector. The interpreter is built lazily from a read-only memory map of
 * the asset. getModelStatus checks the model's input and output tensor shapes and types against
 * FaceRecognitionConfig and caches the verdict. embed consults that status before copying the
 * floats into a direct buffer and running inference, and it reports failures as results with a
 * reason string instead of throwing. close releases the interpreter and clears the cached status,
 * so the next call reloads the model.
 */
package com.obdanex.app.face

import android.content.Context
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter

class FaceEmbeddingModel(
    private val context: Context,
    private val assetPath: String = DEFAULT_MODEL_ASSET_PATH
) {
    /**
     * Created on first use by getOrCreateInterpreter and shared by status checks and inference
     * until close.
     */
    private var interpreter: Interpreter? = null
    /**
     * Holds the first status computed, including a failure, so a missing or mismatched model is
     * not re-checked until close clears it.
     */
    private var cachedStatus: ModelStatus? = null

    /**
     * On failure the embedding stays empty and failureReason carries the cause; on success timing
     * holds the inference time.
     */
    data class EmbeddingResult(
        val ok: Boolean,
        val embedding: FloatArray = FloatArray(0),
        val timing: FaceTiming = FaceTiming(),
        val failureReason: String? = null
    )

    data class ModelStatus(
        val available: Boolean,
        val modelId: String? = null,
        val modelVersion: String? = null,
        val failureReason: String? = null,
        val inputShape: List<Int>? = null,
        val outputShape: List<Int>? = null,
        val embeddingDimension: Int? = null
    )

    fun getModelStatus(): ModelStatus {
        cachedStatus?.let { return it }
        /**
         * Checks run in order and the first mismatch wins: a wrong input shape is reported even if
         * the output is also wrong, and both shapes are still recorded for diagnosis.
         */
        val status = try {
            val tfInterpreter = getOrCreateInterpreter()
            val inputTensor = tfInterpreter.getInputTensor(0)
            val outputTensor = tfInterpreter.getOutputTensor(0)
            val inputShape = inputTensor.shape()
            val outputShape = outputTensor.shape()
            when {
                !inputShape.contentEquals(FaceRecognitionConfig.INPUT_SHAPE) ->
                    ModelStatus(false, failureReason = "invalid_input_tensor_shape", inputShape = inputShape.toList(), outputShape = outputShape.toList())
                inputTensor.dataType() != DataType.FLOAT32 ->
                    ModelStatus(false, failureReason = "invalid_input_tensor_type", inputShape = inputShape.toList(), outputShape = outputShape.toList())
                !outputShape.contentEquals(FaceRecognitionConfig.OUTPUT_SHAPE) ->
                    ModelStatus(false, failureReason = "invalid_output_tensor_shape", inputShape = inputShape.toList(), outputShape = outputShape.toList())
                outputTensor.dataType() != DataType.FLOAT32 ->
                    ModelStatus(false, failureReason = "invalid_output_tensor_type", inputShape = inputShape.toList(), outputShape = outputShape.toList())
                else ->
                    ModelStatus(
                        available = true,
                        modelId = FaceRecognitionConfig.MODEL_ID,
                        modelVersion = FaceRecognitionConfig.MODEL_VERSION,
                        inputShape = inputShape.toList(),
                        outputShape = outputShape.toList(),
                        embeddingDimension = FaceRecognitionConfig.EMBEDDING_DIMENSION
                    )
            }
        } catch (error: Exception) {
            // Loading errors such as a missing asset land here, using the exception message when
            // there is one; no shapes are recorded in this case.
            ModelStatus(false, failureReason = error.message ?: "model_asset_missing_or_unverified")
        }
        cachedStatus = status
        return status
    }

    fun embed(preprocessedFace: FloatArray): EmbeddingResult {
        val status = getModelStatus()
        if (!status.available) {
            return EmbeddingResult(false, failureReason = status.failureReason ?: "model_unavailable")
        }
        // Fixed float count; an array of any other length is rejected before any buffer is
        // allocated.
        val expectedInputSize = 76800
        if (preprocessedFace.size != expectedInputSize) {
            return EmbeddingResult(false, failureReason = "invalid_preprocessed_face_size")
        }
        return try {
            // Direct buffer in native byte order for the interpreter: 76800 floats × 4 bytes =
            // 307200 bytes.
            val inputBuffer = ByteBuffer.allocateDirect(expectedInputSize * FLOAT_BYTE_SIZE)
                .order(ByteOrder.nativeOrder())
            for (value in preprocessedFace) {
                inputBuffer.putFloat(value)
            }
            // putFloat left the position at the end, so rewinding lets the interpreter read from
            // the first float.
            inputBuffer.rewind()
            // One batch row sized to the embedding dimension, matching the FLOAT32 output shape
            // verified in getModelStatus.
            val output = Array(1) { FloatArray(FaceRecognitionConfig.EMBEDDING_DIMENSION) }
            // Timing covers only the run call, not the status check or the buffer filling.
            val startedAt = System.currentTimeMillis()
            getOrCreateInterpreter().run(inputBuffer, output)
            val inferenceMs = System.currentTimeMillis() - startedAt
            EmbeddingResult(true, output[0], FaceTiming(liteRtInferenceMs = inferenceMs))
        } catch (error: Exception) {
            EmbeddingResult(false, failureReason = error.message ?: "model_inference_failed")
        }
    }

    /**
     * Runs one inference on an all-zeros input, which also forces model loading and status
     * verification before real calls.
     */
    fun warmup(): EmbeddingResult {
        val inputSize = 76800
        return embed(FloatArray(inputSize) { 0f })
    }

    /**
     * After this call, the next status or embed call maps the asset again and builds a new
     * interpreter.
     */
    fun close() {
        interpreter?.close()
        interpreter = null
        cachedStatus = null
    }

    private fun getOrCreateInterpreter(): Interpreter {
        interpreter?.let { return it }
        val next = Interpreter(loadMappedModel())
        interpreter = next
        return next
    }

    private fun loadMappedModel(): MappedByteBuffer {
        // Maps only the asset's own byte range (startOffset, declaredLength); the returned mapping
        // stays usable after the nested use blocks close the stream and the descriptor.
        val descriptor = context.assets.openFd(assetPath)
        FileInputStream(descriptor.fileDescriptor).use { stream ->
            descriptor.use {
                return stream.channel.map(
                    FileChannel.MapMode.READ_ONLY,
                    descriptor.startOffset,
                    descriptor.declaredLength
                )
            }
        }
    }

    companion object {
        const val DEFAULT_MODEL_ASSET_PATH = FaceRecognitionConfig.MODEL_ASSET_PATH
        private const val FLOAT_BYTE_SIZE = 4
    }
}
