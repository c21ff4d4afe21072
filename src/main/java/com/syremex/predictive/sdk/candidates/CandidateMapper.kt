/*
 * Converts engine-library candidates into the model-library candidate type, one output per input
 * and in the same order. Each output copies the label and score, and also the original text,
 * replacement text and start/end offsets of every replacement.
 */
package com.syremex.predictive.sdk.candidates

import co.quavinia.engine.lib.Candidate
import co.quavinia.engine.lib.CandidateType

object CandidateMapper {

    fun convertCandidates(inputCandidates: List<Candidate>): ArrayList<co.quavinia.syremex.lib.model.Candidate> {

        // Preallocated to the input size because exactly one entry is added per input; an empty
        // input gives an empty list.
        val candidateList =
            ArrayList<co.quavinia.syremex.lib.model.Candidate>(inputCandidates.size)
        inputCandidates.forEach {
            // Any type other than GRAMMAR is found by enum name; first throws
            // NoSuchElementException if the model enum has no constant with that name, which
            // aborts the whole conversion.
            val finalCandidate = co.quavinia.syremex.lib.model.Candidate(
                it.label,
                // GRAMMAR has no counterpart in the model types; the others match by name
                when (it.type) {
                    CandidateType.GRAMMAR -> co.quavinia.syremex.lib.model.CandidateType.OTHER
                    else -> co.quavinia.syremex.lib.model.CandidateType.values().first { t -> t.name == it.type.name }
                },
                it.score,
                it.replacements.map { r ->
                    co.quavinia.syremex.lib.model.Replacement(r.original, r.replacement, r.start, r.end)
                }
            )
            candidateList.add(finalCandidate)
        }
        return candidateList
    }

}
