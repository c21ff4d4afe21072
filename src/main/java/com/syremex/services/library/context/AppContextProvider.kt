/*
 * Returns the application context, or the given context itself when that is null.
 */
package com.syremex.services.library.context

import android.content.Context

internal object AppContextProvider {
    /**
     * The application context, so that no activity is held.
     */
    fun getContext(context: Context): Context = context.applicationContext ?: context
}
