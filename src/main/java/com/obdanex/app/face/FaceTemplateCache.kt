/*
 * Holds an in-memory list of face template candidates that callers replace or clear as a whole,
 * and read as independent copies.
 */
package com.obdanex.app.face

class FaceTemplateCache {
    private val candidates = mutableListOf<FaceTemplateCandidate>()

    fun replaceAll(nextCandidates: List<FaceTemplateCandidate>) {
        candidates.clear()
        candidates.addAll(nextCandidates)
    }

    fun clear() {
        candidates.clear()
    }

    fun snapshot(): List<FaceTemplateCandidate> = candidates.toList()
}
