/*
 * The palm guide drawn over the camera preview. Its setters may be called from any thread, so
 * each redraws through postInvalidate.
 */
package core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** An oval palm guide, green once the palm seen is the one needed, with the engine's touch points. */
class PalmOverlayView(context: Context) : View(context) {
    private var needSide = -1
    private var scanSide = -1
    private var needGesture = 0
    private var gesture = false
    private var touchPoints: LongArray? = null
    private var imageWidth = 0
    private var imageHeight = 0
    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = UiUtils.dpToPx(4, context).toFloat()
    }
    private val pointPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(52, 199, 89) }
    private val dashes = DashPathEffect(floatArrayOf(24f, 16f), 0f)
    private val oval = RectF()

    /** The side needed: 0 left, 1 right, -1 any. */
    fun setNeedSide(side: Int) { needSide = side; postInvalidate() }

    /** The side the engine sees. */
    fun setScanSide(side: Int) { scanSide = side; postInvalidate() }

    /** The gesture the engine asks for; 0 for none. */
    fun setNeedGesture(value: Int) { needGesture = value; postInvalidate() }

    /** Whether the asked gesture is made. */
    fun setGesture(value: Boolean) { gesture = value; postInvalidate() }

    /** The engine's touch points as x, y pairs in frame pixels. */
    fun setTouchPoints(points: LongArray?) { touchPoints = points; postInvalidate() }

    /** The camera frame's width, which scales the touch points. */
    fun setImageWidth(width: Int) { imageWidth = width; postInvalidate() }

    /** The camera frame's height, which scales the touch points. */
    fun setImageHeight(height: Int) { imageHeight = height; postInvalidate() }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        oval.set(w * 0.2f, h * 0.15f, w * 0.8f, h * 0.85f)
        val matched = gesture || (scanSide >= 0 && (needSide < 0 || scanSide == needSide))
        guidePaint.color = if (matched) Color.rgb(52, 199, 89) else Color.WHITE
        // A dashed guide asks for a gesture that is not made yet.
        guidePaint.pathEffect = if (needGesture != 0 && !gesture) dashes else null
        canvas.drawOval(oval, guidePaint)
        val points = touchPoints ?: return
        if (imageWidth <= 0 || imageHeight <= 0) return
        for (i in 0 until points.size - 1 step 2) {
            canvas.drawCircle(points[i] * w / imageWidth, points[i + 1] * h / imageHeight, 8f, pointPaint)
        }
    }
}
