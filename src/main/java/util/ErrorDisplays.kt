/*
 * What the error sheet shows for an SdkError: one display for each group of codes the scan
 * screen can meet, with the string keys and their English fallbacks.
 */
package util

import app.model.ErrorCode
import app.model.SdkError

/** The icon asset name and the localization keys, with fallbacks, of one error sheet. */
data class ErrorDisplay(
    val iconName: String,
    val titleKey: String,
    val titleFallback: String,
    val messageKey: String,
    val messageFallback: String,
    val actionKey: String,
    val actionFallback: String,
)

/** Picks the [ErrorDisplay] for an error. */
object ErrorDisplays {
    /** The display for [error]'s group of codes. */
    fun of(error: SdkError): ErrorDisplay = when (error.code) {
        ErrorCode.CAMERA_PERMISSION_DENIED ->
            display("camera", "Camera access needed", "Allow camera access to scan your palm.")
        ErrorCode.NATIVE_LIB_DOWNLOAD_FAILED, ErrorCode.REQUEST_TIMEOUT, ErrorCode.DNS_ERROR,
        ErrorCode.NETWORK_ERROR, ErrorCode.TLS_HANDSHAKE_FAILED, ErrorCode.SERVER_ERROR, ErrorCode.NO_INTERNET ->
            display("network", "Connection problem", "Check your internet connection and try again.")
        ErrorCode.SESSION_EXPIRED ->
            display("expired", "Session expired", "Your session has expired. Please start again.")
        ErrorCode.CAPTURE_FAILED ->
            display("capture", "Scan failed", "We could not capture your palm. Please try again.")
        else -> display("error", "Something went wrong", "Please try again.")
    }

    private fun display(group: String, title: String, message: String) = ErrorDisplay(
        "result-$group",
        "sheet_${group}_title", title,
        "sheet_${group}_message", message,
        "sheet_${group}_action", "Try again",
    )
}
