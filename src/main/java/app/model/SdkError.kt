/*
 * The error an SDK flow ends with, and the English text each code falls back to.
 */
package app.model

/** An error reported to the host app: its [code] and a user-visible [message]. */
data class SdkError(val code: ErrorCode, val message: String) {
  companion object {
    /** The default English message of each code, keyed by [ErrorCode.rawValue]. */
    fun defaultMessages(): Map<String, String> = mapOf(
      ErrorCode.REQUEST_TIMEOUT.rawValue to "The request timed out.",
      ErrorCode.DNS_ERROR.rawValue to "The server could not be found.",
      ErrorCode.NETWORK_ERROR.rawValue to "A network error occurred.",
      ErrorCode.TLS_HANDSHAKE_FAILED.rawValue to "A secure connection could not be made.",
      ErrorCode.SERVER_ERROR.rawValue to "The server had a problem. Please try again.",
      ErrorCode.NO_INTERNET.rawValue to "No internet connection.",
      ErrorCode.UNKNOWN_ERROR.rawValue to "Unknown error.",
      ErrorCode.CAMERA_PERMISSION_DENIED.rawValue to "Camera permission is needed to scan your palm.",
      ErrorCode.NATIVE_LIB_DOWNLOAD_FAILED.rawValue to "The palm scanner could not be downloaded.",
      ErrorCode.CAPTURE_FAILED.rawValue to "Your palm could not be captured. Please try again.",
      ErrorCode.SESSION_EXPIRED.rawValue to "Your session has expired. Please start again.",
    )
  }
}

/** Thrown by ModelManager.fetchModel on a non-2xx HTTP status [code]. */
class HttpStatusException(val code: Int) : java.io.IOException("HTTP $code")
