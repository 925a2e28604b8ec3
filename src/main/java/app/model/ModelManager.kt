/*
 * Keeps one hash-checked copy of the model under filesDir/very_sdk/model/v3, but uses a copy
 * packed in the app assets when one exists. awaitReady and prefetch first sweep stale cache
 * entries and return early when a local copy exists. Otherwise one shared deferred is created
 * under the mutex and handed to a background job, and all callers await it. Downloads go through
 * ModelDownloadLoop, which calls tryDownload and recordAttempt for each URL.
 */
package app.model

import app.common.DownloadTelemetry
import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.fensatra.sdk.ScanActivity
import util.SdkLog

/**
 * Downloads, caches, and verifies the packed_data.bin model.
 *
 * Only the v3 cache directory is kept; other entries in the model dir are removed.
 */
object ModelManager {

  // Primary + fallback URL. Settable, so a host or a test can point the download elsewhere.
  @Volatile
  var urls = listOf(
    "https://assets.sdk-vendor.example/sdk/v3/packed_data.bin",
    "https://r2.assets.sdk-vendor.example/sdk/v3/packed_data.bin",
  )

  /**
   * A null or blank value here makes verifySha256 skip the hash check rather than fail the
   * download.
   */
  private val sha256Pin: String? = "513139e16ab5c554762ab76ab831b6c326cd8de80528a035d6e6d0d0605a4087"

  /**
   * SupervisorJob keeps one failed launched job from cancelling the scope, so later awaitReady or
   * prefetch calls can still launch work.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val mutex = Mutex()
  /**
   * Shared by all awaitReady callers. It is created at most once under the mutex, until
   * resetReadyDeferred sets it back to null.
   */
  @Volatile
  private var readyDeferred: CompletableDeferred<Unit>? = null

  private const val TAG = "PalmModelManager"
  private const val MODEL_VERSION = "v3"
  private const val MODEL_FILENAME = "packed_data.bin"
  private const val READ_BUFFER_BYTES = 64 * 1024

  /**
   * Set before the sweep runs, so a sweep that throws is not retried in this process.
   */
  @Volatile
  private var cleanedUp = false

  /** Download the model from the first reachable URL in [urls].
   * 3-round backoff with exponential delays (500ms, then 1000ms). */
  suspend fun downloadModel(context: Context) = withContext(Dispatchers.IO) {
    ModelDownloadLoop(context).run()
  }

  internal fun resetReadyDeferred() { readyDeferred = null }

  // Download from one URL to the cache dir. Throws on any non-2xx response.
  internal fun tryDownload(context: Context, url: String) {
    fetchModel(context, url)
  }

  /** Emit one telemetry row per download attempt. */
  internal fun recordAttempt(
    url: String, error: Throwable?,
    attempt: Int, startMs: Long,
  ) {
    val success = (error == null)
    // Only HttpStatusException carries a status. Success and other failures, such as size or hash
    // mismatches, record null.
    val status = (error as? HttpStatusException)?.code
    val reason = error?.message
    // The duration covers the whole fetchModel call, including hashing and rename, because startMs
    // is taken before tryDownload.
    val durationMs = (System.currentTimeMillis() - startMs).toInt()
    DownloadTelemetry.recordDownloadAttempt(url, success, status, reason, durationMs, attempt)
  }

  /**
   * Has the model been bundled inside the app APK?
   * When present, awaitReady() uses it directly without any network call.
   */
  fun hasBundledModel(context: Context): Boolean = runCatching {
    // Reading one byte shows the asset opens and is non-empty. A missing asset throws, which
    // becomes false.
    context.assets.open(MODEL_FILENAME).use { it.read() >= 0 }
  }.getOrDefault(false)

  /**
   * True if the model file is already cached locally or bundled as an asset.
   * Reads only local state — no I/O that could hang offline.
   */
  fun isModelReady(context: Context): Boolean {
    if (hasBundledModel(context)) return true
    val dir = File(context.filesDir, "very_sdk/model/$MODEL_VERSION").apply { mkdirs() }
    val file = File(dir, MODEL_FILENAME)
    return file.exists() && file.length() > 0
  }

  /**
   * Read model bytes without triggering a download.
   * Returns null if the model isn't ready yet (download not completed or bundled).
   */
  fun readModelBytes(context: ScanActivity): ByteArray? {
    runCatching {
      val bytes = context.assets.open(MODEL_FILENAME).use { it.readBytes() }
      // This return leaves the whole function from inside runCatching. An empty or missing asset
      // falls through to the cache.
      if (bytes.isNotEmpty()) return bytes
    }
    val dir = File(context.filesDir, "very_sdk/model/$MODEL_VERSION").apply { mkdirs() }
    val file = File(dir, MODEL_FILENAME)
    if (file.exists() && file.length() > 0) {
      return runCatching { file.readBytes() }.getOrElse {
        SdkLog.warn(TAG, "readModelBytes: cache read failed: ${it.message}")
        null
      }
    }
    return null
  }

  /**
   * Downloads the model from one URL to <filesDir>/very_sdk/model/v3/packed_data.bin.
   * Writes through a .tmp file then renames; an empty, truncated or unverified download
   * deletes the .tmp, so the cache never contains such a model.
   */
  fun fetchModel(context: Context, url: String) {
    val dir = File(context.filesDir, "very_sdk/model/$MODEL_VERSION").apply { mkdirs() }
    val file = File(dir, MODEL_FILENAME)

    // The old cached file is removed before the request, so after a failed download there is no
    // cached model until a later attempt succeeds.
    if (file.exists()) file.delete()
    val tmp = File(file.parentFile, MODEL_FILENAME + ".tmp")
    if (tmp.exists()) tmp.delete()

    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
      requestMethod = "GET"
      connectTimeout = 120_000
      readTimeout = 120_000
      instanceFollowRedirects = true
    }

    // Throw HttpStatusException so recordAttempt() maps real HTTP codes
    val expectedBytes = try {
      // Reading responseCode sends the request. A non-2xx code throws before any body is read, and
      // the finally block still disconnects.
      val code = conn.responseCode
      if (code !in 200..299) throw HttpStatusException(code)
      // contentLengthLong is -1 when the header is absent, and the expectedBytes > 0 check below
      // skips that case.
      val contentLength = conn.contentLengthLong
      conn.inputStream.use { input ->
        tmp.outputStream().use { out -> input.copyTo(out, bufferSize = READ_BUFFER_BYTES) }
      }
      contentLength
    } finally {
      conn.disconnect()
    }

    // For example, a 1000-byte header with 900 bytes written fails as truncated. With no header,
    // any non-empty size goes on to the hash check.
    val actualBytes = tmp.length()
    if (actualBytes == 0L) {
      tmp.delete()
      throw RuntimeException("model download produced empty file")
    }
    // If Content-Length was set, require the byte count to match.
    if (expectedBytes > 0 && actualBytes != expectedBytes) {
      tmp.delete()
      throw RuntimeException("model download truncated: got $actualBytes, expected $expectedBytes")
    }
    val verifyError = verifySha256(tmp)
    if (verifyError != null) {
      tmp.delete()
      throw RuntimeException("model integrity check failed: $verifyError")
    }
    // renameTo reports failure by returning false rather than throwing, so its result must be
    // checked.
    if (!tmp.renameTo(file)) {
      tmp.delete()
      throw RuntimeException("model download failed to rename to ${file.path}")
    }
    SdkLog.info(TAG, "model downloaded from $url to ${file.path} (${file.length()} bytes)")
  }

  /**
   * Verifies reference hash for the v3 model. Returns null if valid,
   * or a human-readable error string if the hash does not match.
   */
  private fun verifySha256(file: File): String? {
    val expected = sha256Pin.takeIf { !it.isNullOrBlank() }
    if (expected == null) {
      SdkLog.warn(TAG, "no SHA-256 pin for $MODEL_VERSION — accepting download without integrity check")
      return null
    }
    val md = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buf = ByteArray(READ_BUFFER_BYTES)
      var n: Int
      while (input.read(buf).also { n = it } >= 0) { md.update(buf, 0, n) }
    }
    // Each digest byte becomes two lowercase hex digits, giving 64 characters that are compared to
    // the pin ignoring case.
    val actual = md.digest().joinToString("") { "%02x".format(it) }
    return if (actual.equals(expected, ignoreCase = true)) null
    else "SHA-256 mismatch: got $actual, expected ${expected.lowercase()}"
  }

  // Sweep the cache dir once per process — drop any other version dirs
  // and any orphan files in the model dir. Idempotent.
  internal fun cleanupStaleCache(context: Context) {
    if (cleanedUp) return
    // The second check under the lock stops two threads that both passed the first check from both
    // sweeping.
    synchronized(this) {
      if (cleanedUp) return
      cleanedUp = true
    }
    runCatching {
      val root = File(context.filesDir, "very_sdk/model")
      root.listFiles()?.forEach { child ->
        if (!child.isDirectory || child.name != MODEL_VERSION) {
          // Anything other than a directory named v3 is deleted along with its contents, such as
          // another version's directory or a stray file.
          child.deleteRecursively()
        }
      }
    }.onFailure {
      SdkLog.warn(TAG, "cleanupStaleCache failed: ${it.message}")
    }
  }

  /**
   * Ensures the model file is cached locally, downloading from [urls] (primary + fallback)
   * if it isn't already present. Skips the download entirely if a bundled asset is found or the
   * file is already cached.
   *
   * Concurrent callers are serialized onto a single download job via [Mutex].
   */
  suspend fun awaitReady(context: Context) {
    cleanupStaleCache(context)
    if (isModelReady(context)) return

    SdkLog.info(TAG, "awaitReady: downloading; primary=${urls.first()}")
    val appCtx = context.applicationContext
    // The lock only guards choosing or creating the deferred. Waiting happens after unlock, so no
    // caller holds the mutex during the download.
    mutex.lock()
    val deferred = try {
      readyDeferred ?: CompletableDeferred<Unit>().also {
        readyDeferred = it
        scope.launch { ModelFetchTask(appCtx, it) }
      }
    } finally {
      mutex.unlock()
    }
    // Every concurrent caller awaits the same deferred, so they all finish or fail together with
    // that one job.
    deferred.await()
  }

  fun prefetch(context: Context) {
    cleanupStaleCache(context)
    if (isModelReady(context)) return
    val appCtx = context.applicationContext
    // Failures are swallowed here. Callers that need the outcome call awaitReady themselves.
    scope.launch { runCatching { awaitReady(appCtx) } }
  }
}
