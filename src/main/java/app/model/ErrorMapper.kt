/*
 * Turns error codes into SdkError values whose message comes from Localization, using a
 * supplied message or a default table as the fallback text. mapHttpError first translates negative
 * transport codes and other numeric codes into an ErrorCode.
 */
package app.model

import core.Localization
import android.content.Context
import org.fensatra.sdk.LivenessCheckActivity

/**
 * Constructs [SdkError] instances with locale-resolved messages.
 * Wires [Localization] so every returned error
 * comes with a human-readable string.
 */
object ErrorMapper {

  /**
   * Build an [SdkError] from [code], resolving the user-visible [SdkError.message]
   * via [Localization].
   */
  fun buildError(context: Context, code: ErrorCode): SdkError =
    buildErrorWithMessage(context, code, null)

  /**
   * Build an [SdkError] from [code] with an explicit [message] override.
   *
   * - When [message] is null, the default message from [SdkError.defaultMessages] is used,
   *   or "Unknown error." if there is none.
   * - [Localization.text] still resolves for locale --
   *   the [message] param acts as the fallback, and the locale lookup is
   *   performed on `error_{rawValue}` keys.
   */
  fun buildErrorWithMessage(
    context: Context,
    code: ErrorCode,
    message: String?,
  ): SdkError {
    // The key is built from rawValue alone, so codes sharing a rawValue share one localized
    // string.
    val key = "error_${code.rawValue}"

    // An explicit message, even an empty one, takes priority over the default table. A missing
    // table entry is null and falls to "Unknown error."
    val fallback: String = when {
      message != null -> message
      else -> SdkError.defaultMessages()[code.rawValue] ?: "Unknown error."
    }

    return SdkError(code = code, message = Localization.text(context, key, fallback))
  }

  /**
   * Map a network error code + [message] to an [SdkError].
   *
   * Known transport codes map directly; other codes are looked up via
   * [ErrorCodes.fromRawValue], with [ErrorCode.UNKNOWN_ERROR] and [message]
   * as the fallback when no mapping exists.
   */
  fun mapHttpError(context: LivenessCheckActivity, statusCode: Int, message: String): SdkError {
    // Only the listed negative codes are matched as integers. Any other code is looked up by its
    // decimal text, so 404 is looked up as "404".
    val code = when (statusCode) {
      -1001 -> ErrorCode.REQUEST_TIMEOUT
      -1002 -> ErrorCode.DNS_ERROR
      -1003 -> ErrorCode.NETWORK_ERROR
      -1004 -> ErrorCode.TLS_HANDSHAKE_FAILED
      -1005 -> ErrorCode.SERVER_ERROR
      -1009 -> ErrorCode.NO_INTERNET
      else -> ErrorCodes.fromRawValue(statusCode.toString())
    }
    // Fall back to UNKNOWN_ERROR for unmapped status codes.
    return if (code != null) {
      // When a code is found, the caller's message is dropped and only the localized or default
      // text is used.
      buildError(context, code)
    } else {
      buildErrorWithMessage(context, ErrorCode.UNKNOWN_ERROR, message)
    }
  }
}
