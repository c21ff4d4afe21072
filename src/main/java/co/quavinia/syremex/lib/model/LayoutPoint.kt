package co.quavinia.syremex.lib.model

/**
 * A touch on the keyboard, in layout coordinates, with its time in milliseconds.
 */
data class LayoutPoint(val x: Float, val y: Float, val timestamp: Long)
