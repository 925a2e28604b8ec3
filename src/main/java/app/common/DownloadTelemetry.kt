/*
 * Download telemetry. There is no telemetry server: each row is one log line through SdkLog.
 */
package app.common

import util.SdkLog

/** Records one row per model download attempt. */
object DownloadTelemetry {
  /** Logs one attempt with every field; [status] is the HTTP status of a non-2xx answer. */
  fun recordDownloadAttempt(
    url: String, success: Boolean, status: Int?,
    reason: String?, durationMs: Int, attempt: Int,
  ) {
    SdkLog.info(
      "VerySDK-Telemetry",
      "download_attempt attempt=$attempt url=$url success=$success status=$status " +
        "durationMs=$durationMs reason=$reason",
    )
  }
}
