/*
 * Builds a native prediction library from either an asset or a file language pack, then applies
 * the keyboard layout chosen in the configuration. load picks the builder by pack type, stores the
 * new library and sets loaded. Both builders share the same layout step: an embedded layout is set
 * only when present, and a custom layout has each key rect moved to centre-based coordinates.
 */
package com.syremex.predictive.sdk.prediction

import co.quavinia.engine.lib.FLRect
import co.quavinia.engine.lib.SyremexLib
import co.quavinia.engine.lib.LayoutKey
import co.quavinia.syremex.lib.api.LibraryConfiguration
import co.quavinia.syremex.lib.api.NativeLibraryHolder
import co.quavinia.syremex.lib.model.LanguageFile
import co.quavinia.syremex.lib.model.LayoutType
import com.syntellia.syremex.api.SyremexAPI
import java.io.IOException

/**
 * Builds a SyremexLib from an asset or file language pack and applies the layout chosen in the
 * configuration.
 */
class LanguageLoader(val nativeLibraryHolder: NativeLibraryHolder) {

    /**
     * Assigned only by load; null until a load succeeds.
     */
    var syremexLib: SyremexLib? = null
    /**
     * Set to true only after a load returns without throwing, and never reset here.
     */
    var loaded = false

    /**
     * If opening the asset or the pack check throws, the exception propagates and syremexLib and
     * loaded keep their previous values.
     */
    @Throws(IOException::class)
    fun load(languageFile: LanguageFile, configuration: LibraryConfiguration) {
        syremexLib = when (languageFile) {
            is LanguageFile.Asset -> languageFile.load(configuration)
            is LanguageFile.File -> languageFile.load(configuration)
        }
        loaded = true
    }

    private fun LanguageFile.Asset.load(configuration: LibraryConfiguration): SyremexLib {
        // The descriptor, start offset and length let the library read the pack from inside the
        // app package.
        val afd = nativeLibraryHolder.context.assets.openFd(path)
        val lib = SyremexLib(afd.fileDescriptor, afd.startOffset, afd.length)
        // An embedded layout with no layout data skips setLayout entirely.
        when (val layout = configuration.language.layoutType()) {
            is LayoutType.Embedded -> layout.layout?.let(lib::setLayout)
            is LayoutType.Custom -> {
                // A key at x 10, y 20, width 30, height 40 becomes FLRect(25, 40, 30, 40), keeping
                // labels unchanged.
                val mappedLayout = layout.keys.map {
                    LayoutKey(
                        it.labels,
                        it.rect.let { rect ->
                            // Moves the origin to the centre of the rect
                            FLRect(rect.x + rect.width / 2, rect.y + rect.height / 2, rect.width, rect.height)
                        }
                    )
                }
                lib.setLayout(mappedLayout)
            }
        }
        return lib
    }

    private fun LanguageFile.File.load(configuration: LibraryConfiguration): SyremexLib {
        // Packs that fail the API check raise IllegalArgumentException before any library is
        // built.
        require(SyremexAPI.isValidLanguagePack(path)) { "Language file not valid" }
        val lib = SyremexLib(path)
        when (val layout = configuration.language.layoutType()) {
            is LayoutType.Embedded -> layout.layout?.let(lib::setLayout)
            is LayoutType.Custom -> {
                val mappedLayout = layout.keys.map {
                    LayoutKey(
                        it.labels,
                        it.rect.let { rect ->
                            // Moves the origin to the centre of the rect
                            FLRect(rect.x + rect.width / 2, rect.y + rect.height / 2, rect.width, rect.height)
                        }
                    )
                }
                lib.setLayout(mappedLayout)
            }
        }
        return lib
    }
}
