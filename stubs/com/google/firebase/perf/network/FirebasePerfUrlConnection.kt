// Stand-in for Firebase Performance's FirebasePerfUrlConnection: instrument hands the connection
// back unchanged (no network tracing).
package com.google.firebase.perf.network

object FirebasePerfUrlConnection {
    @JvmStatic
    fun instrument(connection: Any): Any = connection
}
