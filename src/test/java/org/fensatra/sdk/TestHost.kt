/*
 * What a host app does around the scan screen, for the tests and the runner: a local HTTP
 * server, the flow callback, the model in the cache, the camera permission and the frames.
 */
package org.fensatra.sdk

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.view.StandInCamera
import app.model.ModelManager
import app.model.SdkError
import com.sun.net.httpserver.HttpServer
import core.VeryFlowCallback
import core.VeryFlowRegistry
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import util.NativeLibStore

/** One HTTP answer; a [length] above the body's size cuts the body short. */
class Answer(val status: Int, val body: ByteArray = ByteArray(0), val length: Int = body.size)

/** A JDK HTTP server on 127.0.0.1 answering every request with [answer] for its path and number. */
class LocalServer(private val answer: (path: String, number: Int) -> Answer) : AutoCloseable {
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestURI.path
            val reply = answer(exchange.requestURI.path, requests.size)
            exchange.sendResponseHeaders(reply.status, if (reply.length == 0) -1 else reply.length.toLong())
            exchange.responseBody.write(reply.body)
            exchange.responseBody.flush()
            // Throwing drops the connection, which leaves a short body cut.
            if (reply.body.size < reply.length) throw IOException("body cut short")
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)

    companion object {
        /** The palm engine stand-in that the build compiled. */
        val engine: ByteArray by lazy { File(System.getProperty("palm.engine.lib")).readBytes() }

        /** Serves the palm engine library at /libpalmid.so. */
        fun engineServer() = LocalServer { path, _ -> if (path == "/libpalmid.so") Answer(200, engine) else Answer(404) }
    }
}

/** The host app's flow callback: what each flow ended with, as a result, an error or "cancel". */
class FlowRecorder : VeryFlowCallback {
    val outcomes = CopyOnWriteArrayList<Any>()
    override fun onSuccess(result: VeryResult) { outcomes += result }
    override fun onError(error: SdkError) { outcomes += error }
    override fun onCancel() { outcomes += "cancel" }
}

/** Puts [model] where ModelManager caches the downloaded model. */
fun cacheModel(context: Context, model: ByteArray) {
    File(context.filesDir, "very_sdk/model/v3").apply { mkdirs() }.resolve("packed_data.bin").writeBytes(model)
}

/** A grey frame whose left [brightShare] of columns are bright. */
fun frame(brightShare: Double, width: Int = 64, height: Int = 48) =
    StandInCamera.Frame(width, height, ByteArray(width * height) { if (it % width < width * brightShare) 220.toByte() else 20 })

/**
 * Starts [activity] with [intent] as a host app does: it hands in [flow], caches [model], points
 * the library and model downloads at [server], sets the camera permission and the [frames].
 */
fun <T : ScanActivity> startScan(
    activity: Class<T>, intent: Intent, flow: VeryFlowCallback, server: LocalServer,
    frames: List<StandInCamera.Frame>, model: ByteArray? = "palm model".toByteArray(), grantCamera: Boolean = true,
): ActivityController<T> {
    val app = RuntimeEnvironment.getApplication()
    model?.let { cacheModel(app, it) }
    NativeLibStore.urls = listOf(server.url("/libpalmid.so"))
    ModelManager.urls = listOf(server.url("/packed_data.bin"))
    if (grantCamera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
    StandInCamera.frames = frames
    VeryFlowRegistry.begin(flow)
    return Robolectric.buildActivity(activity, intent.setClass(app, activity)).also { startedScans += it }.setup()
}

private val startedScans = mutableListOf<ActivityController<*>>()

/** Destroys the screens started, which stops their cameras and ends their scans. */
fun endScans() {
    startedScans.forEach { runCatching { it.pause().stop().destroy() } }
    startedScans.clear()
}

/** Runs the main looper, with its clock, until [done] holds or [timeoutMs] of real time pass. */
fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return true
        Thread.sleep(10)
    }
    return false
}

/** The palm captures the camera helper has taken so far in this test. */
fun captures() = ShadowLog.getLogsForTag("VerySDK-Camera").count { it.msg.startsWith("capture taken") }

/** Whether the scan has made its server call in this test. */
fun serverCalled() = ShadowLog.getLogsForTag("VerySDK-ServerStub").isNotEmpty()

/** The texts shown in [view]'s tree. */
fun shownTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    view is TextView -> listOf(view.text.toString())
    else -> emptyList()
}

/** Every view in [view]'s tree, [view] first. */
fun allViews(view: View): List<View> =
    listOf(view) + (if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList())
