package co.quavinia.syremex.lib.model

/**
 * One suggestion as returned in a prediction Result: its text, its kind, a score and the text
 * replacements it carries.
 */
data class Candidate(
    val label: String,
    val type: CandidateType,
    val score: Float,
    val replacements: List<Replacement>
)

/**
 * The engine's candidate types by name; the engine's GRAMMAR is given as OTHER.
 */
enum class CandidateType { COMPLETION, PREDICTION, OTHER }

data class Replacement(val original: String, val replacement: String, val start: Int, val end: Int)
