/*
 * Tests ModelManager against LocalServer, whose handler turns each request path into an Answer,
 * and inspects the model cache under filesDir/very_sdk/model directly. Downloads are checked for
 * retry rounds, backoff and one telemetry row per request; rejected bodies must leave v3 empty;
 * concurrent awaitReady callers must share one download; the stale-entry sweep must run once per
 * process; and a bundled packed_data.bin must win over the cache.
 */
package app.model

import android.content.Context
import android.content.res.ApkAssets
import android.content.res.AssetManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.fensatra.sdk.Answer
import org.fensatra.sdk.LocalServer
import org.fensatra.sdk.ScanActivity
import org.fensatra.sdk.cacheModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Model download, the model cache and the model on hand. */
@RunWith(RobolectricTestRunner::class)
class ModelManagerTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val modelDir = File(context.filesDir, "very_sdk/model")

  /**
   * Runs [block] to the end on the calling thread and returns what it threw, or null when it
   * returned normally.
   */
  private fun failure(block: suspend () -> Unit): Throwable? = runCatching { runBlocking { block() } }.exceptionOrNull()

  @Test
  fun downloadTriesEveryUrlForThreeRoundsWithBackoffAndTelemetry() = LocalServer { path, _ ->
    Answer(if (path == "/a") 404 else 500)
  }.use { server ->
    ModelManager.urls = listOf(server.url("/a"), server.url("/b"))
    val started = System.currentTimeMillis()
    val error = failure { ModelManager.downloadModel(context) }
    assertEquals(500, (error as HttpStatusException).code)
    // 500 ms after the first round and 1000 ms after the second.
    assertTrue(System.currentTimeMillis() - started >= 1500)
    // Two URLs times three rounds makes six requests, each round in list order.
    assertEquals(listOf("/a", "/b", "/a", "/b", "/a", "/b"), server.requests)
    val rows = ShadowLog.getLogsForTag("VerySDK-Telemetry").map { it.msg }
    assertEquals(6, rows.size)
    // Rows alternate 404 and 500 as /a and /b do, numbered 1 to 6 across rounds; the trailing
    // space keeps a value from matching a longer one that starts with it.
    rows.forEachIndexed { i, row ->
      assertTrue(row, row.contains("attempt=${i + 1} ") && row.contains("success=false status=${if (i % 2 == 0) 404 else 500} "))
    }
  }

  @Test
  fun emptyTruncatedAndMismatchingBodiesFailAndLeaveNoFile() = LocalServer { path, _ ->
    when (path) {
      "/empty" -> Answer(200)
      "/truncated" -> Answer(200, ByteArray(900), length = 1000)
      else -> Answer(200, "not the model".toByteArray())
    }
  }.use { server ->
    val expected = mapOf(
      "/empty" to "model download produced empty file",
      "/truncated" to "model download truncated: got 900, expected 1000",
      "/mismatch" to "model integrity check failed: SHA-256 mismatch",
    )
    for ((path, message) in expected) {
      val error = failure { ModelManager.fetchModel(context, server.url(path)) }
      assertTrue("$path: ${error?.message}", error!!.message!!.startsWith(message))
      // After each failure v3 must exist and be empty; list() gives null for a missing directory,
      // so the test also fails if v3 was never made.
      assertEquals(path, emptyList<String>(), File(modelDir, "v3").list()!!.toList())
    }
  }

  @Test
  fun concurrentCallersShareOneDownloadAndALaterCallStartsAnother() = LocalServer { _, _ -> Answer(404) }.use { server ->
    ModelManager.urls = listOf(server.url("/model"))
    val errors = runBlocking {
      val callers = List(2) { async(kotlinx.coroutines.Dispatchers.IO) { runCatching { ModelManager.awaitReady(context) }.exceptionOrNull() } }
      callers.map { it.await() }
    }
    assertTrue(errors.all { it is HttpStatusException })
    // Three requests is one URL over three rounds, so both callers waited on the same download;
    // two downloads would have made six.
    assertEquals(3, server.requests.size)
    // After prefetch the test polls every 50 ms, for up to 10 s, until three more requests arrive:
    // a download that ended in failure does not stop a later one from starting.
    ModelManager.prefetch(context)
    val end = System.currentTimeMillis() + 10_000
    while (server.requests.size < 6 && System.currentTimeMillis() < end) Thread.sleep(50)
    assertEquals(6, server.requests.size)
  }

  @Test
  fun staleCacheSweepRemovesOtherEntriesOncePerProcess() {
    // Other tests in this JVM may have swept already.
    ModelManager::class.java.getDeclaredField("cleanedUp").apply { isAccessible = true }.setBoolean(ModelManager, false)
    cacheModel(context, "model".toByteArray())
    File(modelDir, "v2").mkdirs()
    File(modelDir, "stray.bin").writeText("x")
    runBlocking { ModelManager.awaitReady(context) }
    // The first awaitReady sweeps everything but v3, the stray file included.
    assertEquals(listOf("v3"), modelDir.list()!!.toList())
    File(modelDir, "v1").mkdirs()
    runBlocking { ModelManager.awaitReady(context) }
    // v1, made after the sweep, survives the second awaitReady because the sweep does not run
    // again.
    assertEquals(setOf("v1", "v3"), modelDir.list()!!.toSet())
  }

  @Test
  fun modelOnHandComesFromTheBundledAssetThenTheCacheElseNothing() {
    val activity = Robolectric.buildActivity(BundledActivity::class.java).get()
    assertFalse(ModelManager.hasBundledModel(activity))
    // Without a bundled asset or a cached model there is nothing on hand.
    assertFalse(ModelManager.isModelReady(activity))
    assertNull(ModelManager.readModelBytes(activity))
    cacheModel(activity, "cached".toByteArray())
    assertTrue(ModelManager.isModelReady(activity))
    assertArrayEquals("cached".toByteArray(), ModelManager.readModelBytes(activity))
    // An app that packs packed_data.bin in its assets.
    val apk = File.createTempFile("bundled", ".apk")
    // The zip is loaded as an APK, so the entry's path puts packed_data.bin among its assets.
    ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("assets/packed_data.bin")); it.write("bundled".toByteArray()) }
    activity.bundled = AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.path)).build()
    assertTrue(ModelManager.hasBundledModel(activity))
    // With both present, the bundled bytes win over the cached ones.
    assertArrayEquals("bundled".toByteArray(), ModelManager.readModelBytes(activity))
  }
}

/** A scan screen whose assets can be swapped for an app's own. */
class BundledActivity : ScanActivity() {
  var bundled: AssetManager? = null

  override fun getAssets(): AssetManager = bundled ?: super.getAssets()
}
