/*
 * Runs the camera for the scan screen through CameraX: the preview in a PreviewView and an
 * analyzer that, while a capture is waiting, hands each frame to the palm engine and takes the
 * capture once the engine reports the palm ready.
 */
package org.fensatra.sdk

import android.util.Base64
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageProxy
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import core.CameraController
import core.PalmScanCallback
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import util.SdkLog

/** The camera helper that CameraHelperFactory makes for [activity]. */
class CameraPreviewHelper(
    private val activity: ScanActivity,
    private val callback: PalmScanCallback,
    private val previewView: PreviewView,
) : CameraController {

    /** How many frames were analysed, over how long. */
    class FrameStats(val frameCount: Int, val elapsedNanos: Long)

    /** One waiting capture, with the native pointers it runs on. */
    private class Request(val handle: Long, val detected: Long, val captureStatus: Long, val hand: String, val nonce: String) {
        val done = CountDownLatch(1)
        @Volatile var capture: ByteArray? = null
    }

    private val palmNative = PalmNative()
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    /** Held while a frame is in the engine, so the pointers of a finished request are never used. */
    private val engineLock = Any()
    private var request: Request? = null
    @Volatile private var frameHook: (() -> Unit)? = null
    @Volatile private var captureRequested = false
    @Volatile private var frameCount = 0
    @Volatile private var firstFrameNanos = 0L
    @Volatile private var lastFrameNanos = 0L
    // The front lens first: side 0, the first enrollment side, is scanned with it.
    private val controller = LifecycleCameraController(activity).apply {
        cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
        setImageAnalysisAnalyzer(analysisExecutor, ::analyze)
    }

    /** Set once the engine reports the palm ready for the waiting capture. */
    @Volatile
    var captureArmed = false

    /** Frames analysed so far and the time between the first and the last. */
    val frameStats: FrameStats
        get() = FrameStats(frameCount, lastFrameNanos - firstFrameNanos)

    override fun setFrameHook(hook: (() -> Unit)?) { frameHook = hook }

    /** Starts the preview and the frame analysis. */
    fun start() {
        previewView.controller = controller
        controller.bindToLifecycle(activity)
    }

    /** Stops the camera. */
    fun stop() { controller.unbind() }

    /** Stops the camera for good and ends a waiting capture. */
    fun release() {
        stop()
        synchronized(engineLock) { request?.done?.countDown(); request = null }
        analysisExecutor.shutdown()
    }

    /** Turns the torch on or off. */
    fun setTorch(on: Boolean) { controller.enableTorch(on) }

    /** Turns the torch on. */
    fun enableTorch() = setTorch(true)

    /** Switches to the back lens. */
    fun selectPrimaryCamera() { controller.cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA }

    /** Switches to the front lens. */
    fun selectSecondaryCamera() { controller.cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA }

    /** Asks for the capture of the next frame once the engine is ready. */
    fun captureFrame() { captureRequested = true }

    /**
     * Waits up to [CAPTURE_TIMEOUT_MS] for the engine to capture a palm for [hand] and [nonce];
     * returns the capture Base64-encoded, or null when none came.
     */
    fun capturePalm(handle: Long, detected: Long, captureStatus: Long, hand: String, nonce: String, isVerification: Boolean): String? {
        val waiting = Request(handle, detected, captureStatus, hand, nonce)
        synchronized(engineLock) {
            captureArmed = false
            captureRequested = false
            request = waiting
        }
        // The scan screen's destroy may interrupt the wait; that ends it as a timeout does.
        try { waiting.done.await(CAPTURE_TIMEOUT_MS, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) {}
        synchronized(engineLock) { if (request === waiting) request = null }
        val capture = waiting.capture
        if (capture == null) {
            SdkLog.warn(TAG, "no capture within ${CAPTURE_TIMEOUT_MS}ms (hand=$hand)")
            return null
        }
        SdkLog.info(TAG, "capture taken: hand=$hand verification=$isVerification bytes=${capture.size}")
        return Base64.encodeToString(capture, Base64.NO_WRAP)
    }

    private fun analyze(image: ImageProxy) = image.use {
        val now = System.nanoTime()
        if (frameCount++ == 0) {
            firstFrameNanos = now
            callback.onImageSize(image.width, image.height)
        }
        lastFrameNanos = now
        frameHook?.invoke()
        synchronized(engineLock) {
            val waiting = request ?: return@use
            val plane = image.planes[0]
            val luma = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
            palmNative.nativeProcessFrame(waiting.handle, waiting.detected, waiting.captureStatus, luma, image.width, image.height, plane.rowStride, callback)
            if (captureArmed && captureRequested) {
                waiting.capture = palmNative.nativeCaptureFrame(waiting.handle, waiting.detected, waiting.hand, waiting.nonce)
                request = null
                waiting.done.countDown()
            }
        }
    }

    private companion object {
        const val TAG = "VerySDK-Camera"
        const val CAPTURE_TIMEOUT_MS = 10_000L
    }
}
