/*
 * The result a successful scan flow hands to the host app.
 */
package org.fensatra.sdk

/** A scan's result: its [status], the [sessionId] it ran in and the [userId], when known. */
data class VeryResult(val status: String, val sessionId: String, val userId: String?)
