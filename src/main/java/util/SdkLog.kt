/*
 * The SDK's logger, over android.util.Log.
 */
package util

import android.util.Log

/** Writes the SDK's log lines under the caller's tag. */
object SdkLog {
    /** Logs [message] at info level. */
    fun info(tag: String, message: String) { Log.i(tag, message) }

    /** Logs [message] at warning level. */
    fun warn(tag: String, message: String) { Log.w(tag, message) }

    /** Logs [message] at error level. */
    fun error(tag: String, message: String) { Log.e(tag, message) }

    /** Logs [message] at error level with the [throwable] that caused it. */
    fun failure(tag: String, message: String, throwable: Throwable) { Log.e(tag, message, throwable) }
}
