/*
 * Describes one stored face template: the worker it belongs to, its embedding vector, and its
 * model and template identifiers.
 */
package com.obdanex.app.face

data class FaceTemplateCandidate(
    val workerId: String,
    val embedding: FloatArray,
    val modelId: String,
    val modelVersion: String,
    val templateId: String? = null,
    val templateVersion: String? = null,
    val poseId: String = "aggregate",
    val templateSource: String = "local_enrollment"
)
