/*
 * SyremexLib.initialize takes one of the two cases and passes it on to the prediction facade.
 */
package co.quavinia.syremex.lib.model

/**
 * Where the language pack is read from: an uncompressed asset of the app, or a file path.
 */
sealed class LanguageFile {
    data class Asset(val path: String) : LanguageFile()
    data class File(val path: String) : LanguageFile()
}
