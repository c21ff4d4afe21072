// Stand-in for the native Syremex engine's FileDescriptorData: names a language pack by path, or by
// descriptor, offset and length within an open file (such as an app's APK), and reads its bytes.
package com.syntellia.syremex.api.shared

import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer

class FileDescriptorData private constructor(private val reader: () -> ByteArray) {

    constructor(fd: FileDescriptor?, offset: Long, length: Long) : this({
        // Positional reads leave the descriptor open and its position untouched.
        val channel = FileInputStream(fd ?: throw IOException("No file descriptor")).channel
        val buffer = ByteBuffer.allocate(length.toInt())
        while (buffer.hasRemaining() && channel.read(buffer, offset + buffer.position()) > 0) Unit
        buffer.array().copyOf(buffer.position())
    })

    constructor(path: String) : this({ File(path).readBytes() })

    fun readBytes(): ByteArray = reader()
}
