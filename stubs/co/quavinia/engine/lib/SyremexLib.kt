// Stand-in for the native Syremex engine (libSyremex behind co.quavinia.engine.lib.SyremexLib):
// pure Kotlin, no native code. It reads a pack of the stand-in's text format (JetPack), keeps its
// words plus the user's, and predicts by plain prefix match; taps and swipe points are read as
// the labels of the nearest key of a layout set by keys.
package co.quavinia.engine.lib

import com.syntellia.syremex.api.JetPack
import com.syntellia.syremex.api.shared.FileDescriptorData
import java.io.FileDescriptor

class SyremexLib private constructor(private val pack: JetPack) {

    constructor(fd: FileDescriptor, offset: Long, length: Long) : this(read(FileDescriptorData(fd, offset, length)))

    constructor(path: String) : this(read(FileDescriptorData(path)))

    /** The dictionary: the pack's words, then the user's. */
    val words: MutableList<String> = pack.words.toMutableList()
    var layoutName: String? = null
        private set
    var layoutKeys: List<LayoutKey> = emptyList()
        private set
    /** How many predictions were asked for. */
    var predictionCalls = 0
        private set

    fun setLayout(layout: String) {
        require(layout in pack.keyboardNames) { "Unknown keyboard $layout" }
        layoutName = layout
    }

    fun setLayout(keys: List<LayoutKey>) {
        layoutKeys = keys
    }

    fun currentWordPredictions(c: TypingContext): List<Candidate> = complete(currentWord(c), CandidateType.COMPLETION)

    fun currentWordPredictions(c: TypingContext, taps: List<LayoutPoint>): List<Candidate> =
        complete(currentWord(c) + taps.joinToString("") { labelAt(it) }, CandidateType.COMPLETION)

    /** Words starting with the label of the key where the swipe began. */
    fun swipePredictions(c: TypingContext, points: List<LayoutPoint>): List<Candidate> =
        complete(points.firstOrNull()?.let { labelAt(it) }.orEmpty(), CandidateType.COMPLETION)

    fun nextWordPredictions(c: TypingContext): List<Candidate> = complete("", CandidateType.PREDICTION)

    fun addWords(words: List<String?>) {
        words.filterNotNull().filter { it !in this.words }.forEach { this.words.add(it) }
    }

    fun removeWords(words: List<String?>) {
        this.words.removeAll(words.filterNotNull())
    }

    private fun currentWord(c: TypingContext) =
        c.context.take(c.cursorStart.coerceIn(0, c.context.length)).takeLastWhile { !it.isWhitespace() }

    private fun labelAt(p: LayoutPoint): String =
        layoutKeys.minByOrNull { (it.rect.x - p.x) * (it.rect.x - p.x) + (it.rect.y - p.y) * (it.rect.y - p.y) }
            ?.labels?.firstOrNull().orEmpty()

    /** Up to five words, in dictionary order, with falling scores. */
    private fun complete(prefix: String, type: CandidateType): List<Candidate> {
        predictionCalls++
        return words.filter { it.startsWith(prefix, ignoreCase = true) && it.length > prefix.length }.take(5)
            .mapIndexed { i, word -> Candidate(word, type, 1f / (i + 1), emptyList()) }
    }

    private companion object {
        fun read(data: FileDescriptorData) =
            requireNotNull(JetPack.parse(data.readBytes())) { "Language file not valid" }
    }
}
