/*
 * SyremexLib.initialize reads the chosen case, keeping only Custom keys, which it uses to map
 * selected labels to tap points at key centres.
 */
package co.quavinia.syremex.lib.model

/**
 * The keyboard the predictions use: one of the pack's keyboards by name (a null name leaves the
 * engine's own choice), or the app's own keys.
 */
sealed class LayoutType {
    data class Embedded(val layout: String?) : LayoutType()
    data class Custom(val keys: List<LayoutKey>) : LayoutType()
}

/**
 * A key with the texts it types and its rect, given by its top-left corner.
 */
data class LayoutKey(val labels: List<String>, val rect: KeyRect)

data class KeyRect(val x: Float, val y: Float, val width: Float, val height: Float)
