/*
 * Pack metadata queries in two forms, by path or by an open descriptor with offset and length;
 * SyremexLib exposes them all by delegating to its ApiManager.
 */
package co.quavinia.syremex.services.interfaces

import java.io.FileDescriptor

/**
 * Metadata of a language pack, given by path or by descriptor, offset and length; null while no
 * pack is loaded.
 */
interface ServicesEngineInterface {
    fun defaultKeyboardFDName(fileDescriptor: FileDescriptor?, offset: Long, fileLength: Long): String?
    fun defaultKeyboardName(filePath: String): String?
    fun languagePackVersion(filePath: String): String?
    fun languagePackVersionFD(fileDescriptor: FileDescriptor?, offset: Long, fileLength: Long): String?
    fun resourceKeyboardFDNames(fd: FileDescriptor, offset: Long, fileLength: Long): Array<String?>?
    fun resourceKeyboardNames(filePath: String): Array<String?>?
}
