/*
 * The start: runs the scan screen in its host, Robolectric, doing the host app's part and no
 * more, and prints what happened. Not part of the default test run; the README shows the command.
 * Options go in -Drun.args="...":
 *   --flow verification|enrollment  --liveness  --no-success  --theme dark|light|system
 *   --language TAG  --user-id ID  --session-id ID --nonce N --nonce-expires ISO --user-status S --via-email
 *   --model FILE  --images A.png,B.png  --deny-camera  --tap-close  --tap-flashlight
 *   --timeout SECONDS  --screenshot FILE.png
 *   --await-ready URL,URL              calls ModelManager.awaitReady against those URLs instead
 *   --map-error STATUS --message TEXT  prints ErrorMapper.mapHttpError's SdkError instead
 */
package org.fensatra.sdk

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageButton
import android.widget.Toolbar
import androidx.camera.view.StandInCamera
import app.model.ErrorMapper
import app.model.ModelManager
import core.LoadingOverlayView
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * Native graphics mode makes views draw real pixels, which --screenshot needs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanRunner {
    /**
     * Option names without their leading dashes; a flag with no value maps to an empty string.
     */
    private val options = mutableMapOf<String, String>()

    @Test
    fun run() {
        // Splits run.args into words, keeping a double-quoted run as one word without its quotes,
        // so --message "not found" yields the single word not found.
        val words = Regex("\"([^\"]*)\"|(\\S+)").findAll(System.getProperty("run.args", "")).map { it.groupValues[1].ifEmpty { it.value } }.toList()
        // A word starting with -- becomes an option whose value is the next word unless that also
        // starts with --: "--flow enrollment --liveness" gives flow=enrollment and liveness="".
        // Other words count only as values.
        words.forEachIndexed { i, word ->
            if (word.startsWith("--")) options[word.removePrefix("--")] = words.getOrNull(i + 1)?.takeUnless { it.startsWith("--") } ?: ""
        }
        // Sends Robolectric's captured log lines, those SdkLog writes included, to the console.
        ShadowLog.stream = System.out
        // --await-ready wins over --map-error; with neither, the scan screen runs.
        when {
            "await-ready" in options -> awaitReady()
            "map-error" in options -> println("SdkError: " + ErrorMapper.mapHttpError(Robolectric.buildActivity(LivenessCheckActivity::class.java).get(), options.getValue("map-error").toInt(), options["message"] ?: ""))
            else -> scan()
        }
    }

    private fun awaitReady() {
        val context = RuntimeEnvironment.getApplication()
        // Replaces ModelManager's download URLs with the comma-separated list, tried in that
        // order.
        ModelManager.urls = options.getValue("await-ready").split(",")
        val outcome = runCatching { runBlocking { ModelManager.awaitReady(context) } }
        // Prints whether the model counts as ready afterwards, or the exception awaitReady threw.
        println("awaitReady: " + outcome.fold({ "model ready (${ModelManager.isModelReady(context)})" }, { "failed: $it" }))
    }

    /** A grey frame from an image file: one luminance byte per pixel. */
    private fun loadFrame(file: File): StandInCamera.Frame {
        val image = ImageIO.read(file) ?: error("not an image: $file")
        val luma = ByteArray(image.width * image.height) {
            // Row-major index: with a width of 4, index 6 is pixel (2, 1).
            val rgb = image.getRGB(it % image.width, it / image.width)
            (((rgb shr 16 and 0xFF) * 299 + (rgb shr 8 and 0xFF) * 587 + (rgb and 0xFF) * 114) / 1000).toByte()
        }
        return StandInCamera.Frame(image.width, image.height, luma)
    }

    private fun scan() = LocalServer.engineServer().use { server ->
        val intent = Intent()
        options["flow"]?.let { intent.putExtra("session_flow", it) }
        if ("no-success" in options) intent.putExtra("show_success", false)
        // The config extra is added only when one of its three options is given; the absent ones
        // stay null.
        if (options.keys.any { it in setOf("theme", "language", "user-id") }) {
            intent.putExtra("config", VeryConfig(options["user-id"], options["theme"], options["language"]))
        }
        options["session-id"]?.let {
            // A handed-over session needs --session-id; the other session extras then default to
            // empty text and via-email to false.
            intent.putExtra("session_id", it).putExtra("session_nonce", options["nonce"] ?: "")
                .putExtra("session_nonce_expires_at", options["nonce-expires"] ?: "")
                .putExtra("session_user_status", options["user-status"] ?: "")
                .putExtra("session_entered_via_email", "via-email" in options)
        }
        val screen = if ("liveness" in options) LivenessCheckActivity::class.java else ScanActivity::class.java
        val frames = options["images"]?.split(",")?.map { loadFrame(File(it)) } ?: emptyList()
        val flow = FlowRecorder()
        // The camera permission is granted unless --deny-camera is set, in which case the denial
        // is delivered by hand below.
        val controller = startScan(screen, intent, flow, server, frames, options["model"]?.let { File(it).readBytes() }, "deny-camera" !in options)
        val activity = controller.get()
        val root = activity.window.decorView
        if ("deny-camera" in options) {
            // Delivers a denied answer to the permission request, with the request code
            // ScanScreenTest uses too.
            activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        if ("tap-flashlight" in options) {
            // Waits up to 10 s for the button, taps it if it appeared, then lets a second pass
            // with a condition that never holds before reading the torch state.
            val found = runUntil(10_000) { allViews(root).any { it is ImageButton && it.contentDescription == "Toggle flashlight" } }
            allViews(root).filterIsInstance<ImageButton>().firstOrNull { it.contentDescription == "Toggle flashlight" }?.performClick()
            runUntil(1_000) { false }
            println("flashlight: " + if (found) "tapped, torch on = ${StandInCamera.torchOn}" else "no flashlight button shown")
        }
        if ("tap-close" in options) {
            // The close button ignores taps within a second of the last, and of the clock's start.
            shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(2))
            // The close button is the first ImageButton inside the Toolbar.
            allViews(root).filterIsInstance<Toolbar>().flatMap { allViews(it) }.filterIsInstance<ImageButton>().firstOrNull()?.performClick()
        }
        // --timeout in seconds, 60 when absent or not a number: 60 becomes 60000 ms.
        val timeoutMs = (options["timeout"]?.toLongOrNull() ?: 60) * 1000
        // The run ends on a recorded outcome, a finishing activity, or a server call with no
        // loading overlay left.
        val ended = runUntil(timeoutMs) {
            flow.outcomes.isNotEmpty() || activity.isFinishing ||
                (serverCalled() && LoadingOverlayView.current == null)
        }
        println("flow ended: $ended")
        println("outcome: " + (flow.outcomes.firstOrNull() ?: "none"))
        println("server call: " + serverCalled())
        println("activity result code: ${shadowOf(activity).resultCode}, finishing: ${activity.isFinishing}")
        println("on screen: " + shownTexts(root).filter { it.isNotBlank() })
        // A screenshot is taken only for a non-empty path: the decor view is drawn into an ARGB
        // bitmap and written as PNG.
        options["screenshot"]?.takeIf { it.isNotEmpty() }?.let { path ->
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $path")
        }
        endScans()
    }
}
