/*
 * Keeps the palm engine's native library under filesDir/very_sdk/lib, downloaded from the first
 * URL in [NativeLibStore.urls] that answers, through a .tmp file renamed on success.
 */
package util

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Downloads and locates the palm engine library that ScanActivity loads. */
object NativeLibStore {

    private const val LIB_NAME = "libpalmid.so"

    /** Where the library is fetched from, in order; settable like ModelManager.urls. */
    @Volatile
    var urls = listOf(
        "https://assets.sdk-vendor.example/sdk/v3/$LIB_NAME",
        "https://r2.assets.sdk-vendor.example/sdk/v3/$LIB_NAME",
    )

    private fun libFile(context: Context) = File(context.filesDir, "very_sdk/lib/$LIB_NAME")

    /** True when the library has been downloaded. */
    fun isAvailable(context: Context): Boolean = libraryPath(context) != null

    /** The downloaded library's path, or null when it is not there. */
    fun libraryPath(context: Context): String? =
        libFile(context).takeIf { it.isFile && it.length() > 0 }?.path

    /** Downloads the library from each URL in turn until one succeeds; throws the last failure. */
    suspend fun download(context: Context) = withContext(Dispatchers.IO) {
        val file = libFile(context).apply { parentFile?.mkdirs() }
        val tmp = File(file.path + ".tmp")
        var lastError: Throwable = IllegalStateException("native library download failed: no URLs configured")
        for (url in urls) {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                try {
                    if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode} from $url")
                    conn.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
                } finally {
                    conn.disconnect()
                }
                // An empty body or a failed rename leaves no library behind.
                if (tmp.length() == 0L || !tmp.renameTo(file)) throw IOException("native library download from $url failed")
                SdkLog.info("VerySDK-NativeLibStore", "native library downloaded from $url (${file.length()} bytes)")
                return@withContext
            } catch (t: Throwable) {
                tmp.delete()
                lastError = t
            }
        }
        throw lastError
    }
}
