package co.quavinia.syremex.lib.api

import android.content.Context

class NativeLibraryHolder(val context: Context) {

    companion object {
        /**
         * Runs once, when the class is first initialized; a missing library leaves no error.
         */
        init {
            try {
                System.loadLibrary("Syremex")
            } catch (e: UnsatisfiedLinkError) {
                // A missing native library is ignored here
            }
        }
    }
}
