// Stand-in for the native Syremex engine's value types (co.quavinia.engine.lib): plain Kotlin
// classes with the fields the SDK copies to and from its own model.
package co.quavinia.engine.lib

class TypingContext(val context: String, val cursorStart: Int, val cursorEnd: Int)

class LayoutPoint(val x: Float, val y: Float, val timestamp: Long)

/**
 * A key rect as the engine takes it: x and y are its centre.
 */
class FLRect(val x: Float, val y: Float, val width: Float, val height: Float)

class LayoutKey(val labels: List<String>, val rect: FLRect)

enum class CandidateType { COMPLETION, PREDICTION, GRAMMAR }

class Replacement(val original: String, val replacement: String, val start: Int, val end: Int)

class Candidate(val label: String, val type: CandidateType, val score: Float, val replacements: List<Replacement>)
