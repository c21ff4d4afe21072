/*
 * Serialises all access to the LanguageLoader wrapper behind one ReentrantLock: language loading,
 * user-word edits and language-pack metadata lookups each try to take the lock for up to 10 units
 * of TimeoutConfig.LOCK_TIMEOUT_UNIT and release it in a finally block. The lock is public, and
 * PredictionFacade holds it around its prediction calls, so none of these operations runs at the
 * same time as another. When the lock can't be taken in time, the edits and load do nothing and
 * the metadata queries return null. Metadata queries also return null until the wrapper reports
 * loaded.
 */
package com.syremex.predictive.sdk.prediction

import co.quavinia.syremex.lib.api.LibraryConfiguration
import co.quavinia.syremex.lib.model.LanguageFile
import co.quavinia.syremex.services.interfaces.ServicesEngineInterface
import com.syremex.predictive.sdk.candidates.TimeoutConfig
import com.syntellia.syremex.api.SyremexAPI
import com.syntellia.syremex.api.shared.FileDescriptorData
import java.io.FileDescriptor
import java.util.concurrent.locks.ReentrantLock

/**
 * Helper class for dealing and processing all requests and interactions with the [LanguageLoader] wrapper class.
 * It is responsible for making sure that all requests to the wrapper class are thread safe and
 * are performed synchronously where needed
 */
internal class ApiManager(
    val wrapper: LanguageLoader
) : ServicesEngineInterface {

    /**
     * PredictionFacade locks this directly as well. Because it is reentrant, a thread that already
     * holds it can call these methods without blocking itself.
     */
    val lock = ReentrantLock()

    fun loadLanguage(languageFile: LanguageFile, configuration: LibraryConfiguration) {
        // If the lock is still busy after the wait, the load is skipped, and the caller gets no
        // return value or exception to say so.
        if (lock.tryLock(10L, TimeoutConfig.LOCK_TIMEOUT_UNIT)) {
            try {
                wrapper.load(languageFile, configuration)
            } finally {
                // Released in finally so that an exception from load does not leave the lock held
                // and make every later call wait out its timeout.
                lock.unlock()
            }
        }
    }

    /**
     * The words are dropped silently when the lock is busy or syremexLib is null.
     */
    fun addUserWords(userWords: ArrayList<String?>) {
        if (lock.tryLock(10L, TimeoutConfig.LOCK_TIMEOUT_UNIT)) {
            try {
                // This runs while the lock is held, so a word edit cannot interleave with a
                // prediction that reads the same library object.
                wrapper.syremexLib?.addWords(userWords)
            } finally {
                lock.unlock()
            }
        }
    }

    /**
     * The words are dropped silently when the lock is busy or syremexLib is null.
     */
    fun removeUserWords(userWords: ArrayList<String?>) {
        if (lock.tryLock(10L, TimeoutConfig.LOCK_TIMEOUT_UNIT)) {
            try {
                wrapper.syremexLib?.removeWords(userWords)
            } finally {
                lock.unlock()
            }
        }
    }

    /**
     * Reads the default keyboard name from a language pack given as a region of an open file
     * descriptor, described by offset and fileLength.
     */
    override fun defaultKeyboardFDName(
        fileDescriptor: FileDescriptor?,
        offset: Long,
        fileLength: Long
    ): String? {
        if (lock.tryLock(10L, TimeoutConfig.LOCK_TIMEOUT_UNIT)) {
            try {
                with(wrapper) {
                    val data = FileDescriptorData(
                        fileDescriptor,
                        offset,
                        fileLength
                    )
                    // The metadata is read through the static SyremexAPI, not the wrapper's
                    // library. The wrapper is consulted only for its loaded flag, and the lookup
                    // gives null until a language has been loaded.
                    return if (loaded) SyremexAPI.getJetFileMetaData(data).defaultKeyboard else null
                }
            } finally {
                lock.unlock()
            }
        }
        // Reached only when tryLock timed out. A return inside the try still runs the finally, so
        // the lock is released first.
        return null
    }

    /**
     * Same lookup as defaultKeyboardFDName, but the pack is named by a file path instead of a
     * descriptor region.
     */
    override fun defaultKeyboardName(filePath: String): String? {
        if (lock.tryLock(10L, TimeoutConfig.LOCK_TIMEOUT_UNIT)) {
            try {
                with(wrapper) {
                    val data = FileDescriptorData(filePath)
                    return if (loaded) SyremexAPI.getJetFileMetaData(data).defaultKeyboard else null
                }
            } finally {
                lock.unlock()
            }
        }
        return null
    }

    /**
     * Returns the pack's version string from its metadata, under the same lock and loaded checks.
     */
    override fun languagePackVersion(filePath: String): String? {
        if (lock.tryLock(10L, TimeoutConfig.LOCK_TIMEOUT_UNIT)) {
            try {
                with(wrapper) {
                    return if (loaded) SyremexAPI.getJetFileMetaData(FileDescriptorData(filePath)).version else null
                }
            } finally {
                lock.unlock()
            }
        }
        return null
    }

    /**
     * Descriptor-region variant of languagePackVersion; offset and fileLength are passed unchanged
     * into FileDescriptorData.
     */
    override fun languagePackVersionFD(
        fileDescriptor: FileDescriptor?,
        offset: Long,
        fileLength: Long
    ): String? {
        if (lock.tryLock(10L, TimeoutConfig.LOCK_TIMEOUT_UNIT)) {
            try {
                with(wrapper) {
                    return if (loaded) SyremexAPI.getJetFileMetaData(
                        FileDescriptorData(
                            fileDescriptor,
                            offset,
                            fileLength
                        )
                    ).version else null
                }
            } finally {
                lock.unlock()
            }
        }
        return null
    }

    /**
     * Returns the keyboard names listed in the pack's metadata. Both the array and its entries are
     * typed as nullable.
     */
    override fun resourceKeyboardFDNames(
        fd: FileDescriptor,
        offset: Long,
        fileLength: Long
    ): Array<String?>? {
        if (lock.tryLock(10L, TimeoutConfig.LOCK_TIMEOUT_UNIT)) {
            try {
                with(wrapper) {
                    return if (loaded) SyremexAPI.getJetFileMetaData(
                        FileDescriptorData(
                            fd,
                            offset,
                            fileLength
                        )
                    ).keyboardNames else null
                }
            } finally {
                lock.unlock()
            }
        }
        return null
    }

    /**
     * Path-based variant of resourceKeyboardFDNames, with the same null results on timeout or
     * before a load.
     */
    override fun resourceKeyboardNames(filePath: String): Array<String?>? {
        if (lock.tryLock(10L, TimeoutConfig.LOCK_TIMEOUT_UNIT)) {
            try {
                with(wrapper) {
                    return if (loaded) SyremexAPI.getJetFileMetaData(FileDescriptorData(filePath)).keyboardNames else null
                }
            } finally {
                lock.unlock()
            }
        }
        return null
    }
}
