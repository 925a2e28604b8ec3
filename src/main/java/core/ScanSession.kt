/*
 * A scan session: created locally, or handed over by the host through intent extras.
 */
package core

/** The session a scan runs in; [sessionFlow] is "verification" or "enrollment". */
data class ScanSession(
    val sessionId: String,
    val nonce: String,
    val nonceExpiresAt: String,
    val userStatus: String,
    val sessionFlow: String,
    val enteredViaEmail: Boolean,
)
