/*
 * The enrollment's progress: four sections, filled as the captures are taken.
 */
package core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** Four sections, of which [completed] are filled. */
class ScanProgressView(context: Context) : View(context) {
    /** The number of sections filled. */
    var completed = 0
        private set
    private var doneColor = Color.rgb(52, 199, 89)
    private var pendingColor = Color.argb(102, 255, 255, 255)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Fills the first [n] of the four sections. */
    fun setCompletedSections(n: Int) {
        completed = n.coerceIn(0, SECTIONS)
        invalidate()
    }

    /** Colours for the light theme. */
    fun applyLightTheme() {
        doneColor = Color.rgb(0, 102, 204)
        pendingColor = Color.argb(179, 255, 255, 255)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), UiUtils.dpToPx(6, context))
    }

    override fun onDraw(canvas: Canvas) {
        val margin = UiUtils.dpToPx(24, context).toFloat()
        val gap = UiUtils.dpToPx(6, context).toFloat()
        val section = (width - 2 * margin - gap * (SECTIONS - 1)) / SECTIONS
        for (i in 0 until SECTIONS) {
            paint.color = if (i < completed) doneColor else pendingColor
            val left = margin + i * (section + gap)
            canvas.drawRoundRect(left, 0f, left + section, height.toFloat(), height / 2f, height / 2f, paint)
        }
    }

    private companion object {
        const val SECTIONS = 4
    }
}
