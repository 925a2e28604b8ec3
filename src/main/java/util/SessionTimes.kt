/*
 * Reads the session times that a server hands over as ISO-8601 text.
 */
package util

import java.time.Instant

/** Checks session expiry times. */
object SessionTimes {
    /** True when [text] is an ISO-8601 time in the past; empty or unreadable text is not expired. */
    fun isExpired(text: String): Boolean =
        runCatching { Instant.parse(text).isBefore(Instant.now()) }.getOrDefault(false)
}
