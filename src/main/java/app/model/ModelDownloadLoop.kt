/*
 * Tries each model URL in order until one download succeeds, recording every attempt, and pauses
 * between full passes over the list. Success returns at once, and running out of rounds rethrows
 * the last failure.
 */
package app.model

import android.content.Context
import kotlinx.coroutines.delay
import util.SdkLog

/**
 * Drives ModelManager download attempts. Cycles through the urls in up to 3 rounds,
 * with exponential backoff between rounds (500ms, then 1000ms).
 */
internal class ModelDownloadLoop(private val appContext: Context) {
  suspend fun run() {
    val urls = ModelManager.urls
    val maxRounds = 3
    val baseBackoffMs = 500L
    var lastError: Throwable? = null
    var attempt = 0
    for (round in 1..maxRounds) {
      for (url in urls) {
        // The attempt counter keeps running across rounds, so with two URLs the third round's
        // attempts are #5 and #6.
        attempt++
        val start = System.currentTimeMillis()
        try {
          ModelManager.tryDownload(appContext, url)
          ModelManager.recordAttempt(
            url = url, error = null,
            attempt = attempt, startMs = start,
          )
          return
        } catch (t: Throwable) {
          SdkLog.warn("PalmModelManager",
            "attempt #$attempt failed from $url: ${t.message}"
          )
          ModelManager.recordAttempt(
            url = url, error = t,
            attempt = attempt, startMs = start,
          )
          lastError = t
        }
      }
      if (round < maxRounds) {
        // The shift doubles the wait each round: round 1 waits 500 << 0 = 500ms and round 2 waits
        // 1000ms. No wait follows round 3.
        val delayMs = baseBackoffMs shl (round - 1)
        delay(delayMs)
      }
    }
    // An empty URL list leaves lastError null, so the fallback exception is thrown.
    throw (lastError ?: RuntimeException("model download failed: no URLs configured"))
  }
}
