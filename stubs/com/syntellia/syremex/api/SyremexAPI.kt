// Stand-in for the native Syremex engine's SyremexAPI: pure Kotlin, reading language packs of the
// stand-in's own text format (see JetPack) instead of the vendor's binary "Jet" packs.
package com.syntellia.syremex.api

import com.syntellia.syremex.api.shared.FileDescriptorData

object SyremexAPI {

    /**
     * Metadata of the pack; all null when it cannot be read or is not a pack.
     */
    fun getJetFileMetaData(data: FileDescriptorData): JetFileMetaData {
        val pack = runCatching { JetPack.parse(data.readBytes()) }.getOrNull()
        return JetFileMetaData(pack?.defaultKeyboard, pack?.version, pack?.keyboardNames?.toTypedArray())
    }

    fun isValidLanguagePack(path: String): Boolean =
        runCatching { JetPack.parse(FileDescriptorData(path).readBytes()) != null }.getOrDefault(false)
}

class JetFileMetaData(val defaultKeyboard: String?, val version: String?, val keyboardNames: Array<String?>?)

/**
 * A pack of the stand-in's format, UTF-8 text: the line "#syremex-pack", header lines
 * "version=", "default=" (the default keyboard) and "keyboards=" (names separated by commas), an
 * empty line, then one word per line.
 */
class JetPack(val version: String, val defaultKeyboard: String, val keyboardNames: List<String>, val words: List<String>) {
    companion object {
        const val MAGIC = "#syremex-pack"

        /**
         * Null unless the magic line and all three header fields are present.
         */
        fun parse(bytes: ByteArray): JetPack? {
            val lines = bytes.toString(Charsets.UTF_8).lines()
            if (lines.firstOrNull()?.trim() != MAGIC) return null
            val headerEnd = lines.indexOfFirst { it.isBlank() }.let { if (it < 0) lines.size else it }
            val header = lines.subList(1, headerEnd).associate { it.substringBefore('=').trim() to it.substringAfter('=', "").trim() }
            val version = header["version"] ?: return null
            val defaultKeyboard = header["default"] ?: return null
            val keyboards = header["keyboards"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: return null
            val words = lines.drop(headerEnd).map { it.trim() }.filter { it.isNotEmpty() }
            return JetPack(version, defaultKeyboard, keyboards, words)
        }
    }
}
