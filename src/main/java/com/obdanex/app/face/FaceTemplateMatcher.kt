/*
 * Finds the stored template whose embedding has the highest cosine similarity to a probe
 * embedding. The match is accepted only if that score reaches the threshold and also beats the
 * best template of any other worker by at least a margin. Candidates whose vectors have the wrong
 * length are skipped, and each rejection returns a distinct failureReason.
 */
package com.obdanex.app.face

import kotlin.math.sqrt

class FaceTemplateMatcher {
    fun match(
        probeEmbedding: FloatArray,
        candidates: List<FaceTemplateCandidate>,
        threshold: Float,
        differentWorkerMargin: Float = FaceRecognitionConfig.DEFAULT_DIFFERENT_WORKER_GAP
    ): FaceTemplateMatchResult {
        // The probe must have exactly the configured embedding length.
        if (probeEmbedding.size != FaceRecognitionConfig.EMBEDDING_DIMENSION) {
            return FaceTemplateMatchResult(
                matched = false,
                threshold = threshold,
                failureReason = "invalid_probe_embedding_dimension"
            )
        }
        if (candidates.isEmpty()) {
            return FaceTemplateMatchResult(
                matched = false,
                threshold = threshold,
                failureReason = "not_enrolled"
            )
        }

        // One pass tracks the top score overall and the top score from a worker other than the
        // current leader; both start at negative infinity, so the first real score replaces them.
        var bestCandidate: FaceTemplateCandidate? = null
        var bestScore = Float.NEGATIVE_INFINITY
        var secondBestDifferentWorkerCandidate: FaceTemplateCandidate? = null
        var secondBestDifferentWorkerScore = Float.NEGATIVE_INFINITY
        candidates.forEach { candidate ->
            if (candidate.embedding.size != FaceRecognitionConfig.EMBEDDING_DIMENSION) {
                return@forEach
            }
            val score = cosineSimilarity(probeEmbedding, candidate.embedding)
            if (score > bestScore) {
                // A displaced leader from another worker becomes the runner-up. Example: A scores
                // 0.90 and leads, then B scores 0.95, so A becomes runner-up at 0.90.
                if (
                    bestCandidate != null &&
                    bestCandidate?.workerId != candidate.workerId &&
                    bestScore > secondBestDifferentWorkerScore
                ) {
                    secondBestDifferentWorkerCandidate = bestCandidate
                    secondBestDifferentWorkerScore = bestScore
                }
                bestCandidate = candidate
                bestScore = score
            } else if (
                bestCandidate != null &&
                bestCandidate?.workerId != candidate.workerId &&
                score > secondBestDifferentWorkerScore
            ) {
                // Reached for a score that does not beat the leader but comes from another worker;
                // an equal score never replaces the earlier leader.
                secondBestDifferentWorkerCandidate = candidate
                secondBestDifferentWorkerScore = score
            }
        }
        // This is null when no candidate took the lead, for example when all were skipped for
        // their length.
        val finalBestCandidate = bestCandidate
            ?: return FaceTemplateMatchResult(
                matched = false,
                threshold = threshold,
                failureReason = "template_dimension_mismatch"
            )

        // The threshold is inclusive, so a score equal to it passes.
        if (bestScore < threshold) {
            return FaceTemplateMatchResult(
                matched = false,
                confidence = bestScore.takeIf { it.isFinite() } ?: 0f,
                threshold = threshold,
                failureReason = "low_confidence",
                secondBestDifferentWorkerId = secondBestDifferentWorkerCandidate?.workerId,
                secondBestDifferentWorkerConfidence =
                    secondBestDifferentWorkerScore.takeIf { it.isFinite() } ?: 0f
            )
        }

        // Applies only once another worker's score exists. Example: best 0.82 and runner-up 0.78
        // with margin 0.05 give a gap of 0.04, so the match is rejected.
        if (
            secondBestDifferentWorkerScore.isFinite() &&
            bestScore - secondBestDifferentWorkerScore < differentWorkerMargin
        ) {
            return FaceTemplateMatchResult(
                matched = false,
                confidence = bestScore,
                threshold = threshold,
                failureReason = "second_worker_margin_too_small",
                secondBestDifferentWorkerId = secondBestDifferentWorkerCandidate?.workerId,
                secondBestDifferentWorkerConfidence = secondBestDifferentWorkerScore
            )
        }

        // On success the result reports the winning template's worker, template and pose
        // identifiers.
        return FaceTemplateMatchResult(
            matched = true,
            workerId = finalBestCandidate.workerId,
            confidence = bestScore,
            threshold = threshold,
            templateId = finalBestCandidate.templateId,
            templateVersion = finalBestCandidate.templateVersion,
            poseId = finalBestCandidate.poseId,
            secondBestDifferentWorkerId = secondBestDifferentWorkerCandidate?.workerId,
            secondBestDifferentWorkerConfidence =
                secondBestDifferentWorkerScore.takeIf { it.isFinite() } ?: 0f
        )
    }

    /**
     * Returns the cosine of the angle between the two vectors, in [-1, 1], summing in double
     * precision. It returns 0 for vectors of unequal length, empty vectors, or when either vector
     * is all zeros, which would otherwise divide by zero.
     */
    private fun cosineSimilarity(left: FloatArray, right: FloatArray): Float {
        if (left.size != right.size || left.isEmpty()) {
            return 0f
        }
        var dot = 0.0
        var leftMagnitude = 0.0
        var rightMagnitude = 0.0
        for (index in left.indices) {
            val leftValue = left[index].toDouble()
            val rightValue = right[index].toDouble()
            dot += leftValue * rightValue
            leftMagnitude += leftValue * leftValue
            rightMagnitude += rightValue * rightValue
        }
        val denominator = sqrt(leftMagnitude) * sqrt(rightMagnitude)
        return if (denominator == 0.0) 0f else (dot / denominator).toFloat()
    }
}
