package co.quavinia.syremex.lib.model

/**
 * The text around the cursor and the cursor (or selection) within it.
 */
data class TypingContext(val context: String, val cursorStart: Int, val cursorEnd: Int)
