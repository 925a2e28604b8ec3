/*
 * The SDK's error codes. A code that stands for an HTTP status carries that status as its
 * rawValue, so mapHttpError finds it from the decimal text of the status.
 */
package app.model

/** An SDK error code; [rawValue] keys its default message and its localized string. */
enum class ErrorCode(val rawValue: String) {
  REQUEST_TIMEOUT("408"),
  DNS_ERROR("dns_error"),
  NETWORK_ERROR("network_error"),
  TLS_HANDSHAKE_FAILED("tls_handshake_failed"),
  SERVER_ERROR("500"),
  NO_INTERNET("no_internet"),
  UNKNOWN_ERROR("unknown_error"),
  CAMERA_PERMISSION_DENIED("camera_permission_denied"),
  NATIVE_LIB_DOWNLOAD_FAILED("native_lib_download_failed"),
  CAPTURE_FAILED("capture_failed"),
  SESSION_EXPIRED("session_expired"),
}

/** Looks codes up by their raw value. */
object ErrorCodes {
  /** The [ErrorCode] whose rawValue is [raw], or null when there is none. */
  fun fromRawValue(raw: String): ErrorCode? = ErrorCode.values().firstOrNull { it.rawValue == raw }
}
