/*
 * Stand-in for CameraX's view classes, which no registry here serves (only the members that
 * CameraPreviewHelper uses, under their real names), and for the camera device itself:
 * StandInCamera holds the frames in front of the lens and keeps the lens and torch it was set to.
 * While bound, the controller hands those frames to the analyzer from its own thread, one at a
 * time, and shows them in the PreviewView.
 */
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.lifecycle.LifecycleOwner
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import kotlin.concurrent.thread

/** The camera device: what is in front of the lens, and its lens and torch. */
object StandInCamera {
    /** A grey frame, one luminance byte per pixel. */
    class Frame(val width: Int, val height: Int, val luma: ByteArray) {
        internal val bitmap: Bitmap by lazy {
            val pixels = IntArray(width * height) { (luma[it].toInt() and 0xFF) * 0x010101 or (0xFF shl 24) }
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        }
    }

    /** The frames in front of the lens, shown in turn over and over. */
    @Volatile var frames: List<Frame> = emptyList()
    @Volatile var lensFacing = CameraSelector.LENS_FACING_BACK
    @Volatile var torchOn = false
}

/** Shows the camera's preview. */
class PreviewView(context: Context) : FrameLayout(context) {
    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init { addView(image, LayoutParams(MATCH_PARENT, MATCH_PARENT)) }

    var controller: LifecycleCameraController? = null
        set(value) { field = value; value?.previewView = this }

    internal fun show(frame: StandInCamera.Frame) { post { image.setImageBitmap(frame.bitmap) } }
}

/** Runs the camera while bound. */
class LifecycleCameraController(context: Context) {
    internal var previewView: PreviewView? = null
    @Volatile private var analysis: Pair<Executor, ImageAnalysis.Analyzer>? = null
    private var feed: Thread? = null

    var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
        set(value) { field = value; StandInCamera.lensFacing = value.lensFacing }

    fun setImageAnalysisAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) { analysis = executor to analyzer }

    fun enableTorch(torchEnabled: Boolean) { StandInCamera.torchOn = torchEnabled }

    @Synchronized
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner) {
        if (feed == null) feed = thread(name = "stand-in-camera") { feedFrames() }
    }

    @Synchronized
    fun unbind() {
        feed?.interrupt()
        feed = null
    }

    private fun feedFrames() {
        var next = 0
        var shown: StandInCamera.Frame? = null
        try {
            while (true) {
                Thread.sleep(30L)
                val frames = StandInCamera.frames
                val (executor, analyzer) = analysis ?: continue
                if (frames.isEmpty()) continue
                val frame = frames[next++ % frames.size]
                if (frame !== shown) { shown = frame; previewView?.show(frame) }
                // Like KEEP_ONLY_LATEST: the next frame waits until the analyzer closes this one.
                val closed = CountDownLatch(1)
                val image = object : ImageProxy {
                    override val width = frame.width
                    override val height = frame.height
                    override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
                        override val buffer: ByteBuffer = ByteBuffer.wrap(frame.luma)
                        override val rowStride = frame.width
                    })
                    override fun close() = closed.countDown()
                }
                executor.execute { analyzer.analyze(image) }
                closed.await()
            }
        } catch (_: InterruptedException) {
        } catch (_: RejectedExecutionException) {
        }
    }
}
