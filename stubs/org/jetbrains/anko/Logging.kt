// Stand-in for Anko's AnkoLogger with info() and error() (org.jetbrains.anko), which no registry
// serves: written for this project from its callers, not the library's code. Messages go to
// android.util.Log under the class's simple name (at most 23 characters, Log's old tag limit).
package org.jetbrains.anko

import android.util.Log

interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName.ifEmpty { javaClass.name.substringAfterLast('.') }.take(23)
}

/** Logs [message] at INFO. */
fun AnkoLogger.info(message: Any?) {
    Log.i(loggerTag, message.toString())
}

/** Logs [message] at ERROR (this does not throw, unlike Kotlin's error()). */
fun AnkoLogger.error(message: Any?) {
    Log.e(loggerTag, message.toString())
}
