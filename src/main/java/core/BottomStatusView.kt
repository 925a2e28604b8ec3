/*
 * The instruction panel under the camera preview: which palm to show and, in an enrollment,
 * which of the four steps this is.
 */
package core

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView

/** Tells the user what to do; [isVerification] hides the enrollment step. */
class BottomStatusView(context: Context, private val isVerification: Boolean) : LinearLayout(context) {
    private val instruction = TextView(context).apply { textSize = 18f; gravity = Gravity.CENTER }
    private val poweredBy = TextView(context).apply {
        textSize = 12f
        gravity = Gravity.CENTER
        text = Localization.text(context, "scan_powered_by", "Secured palm scan")
    }
    private val panel = GradientDrawable().apply { cornerRadius = UiUtils.dpToPx(16, context).toFloat() }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        background = panel
        addView(instruction, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addView(poweredBy, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = UiUtils.dpToPx(8, context) })
        update(0, null, -1, 0)
    }

    /** Shows the palm to present for [needSide] (0 left, 1 right, -1 any) at enrollment step [index]. */
    fun update(gesture: Int, touchPoints: LongArray?, needSide: Int, index: Int) {
        val hand = when (needSide) {
            0 -> Localization.text(context, "scan_left_palm", "Show your left palm")
            1 -> Localization.text(context, "scan_right_palm", "Show your right palm")
            else -> Localization.text(context, "scan_any_palm", "Show your palm")
        }
        instruction.text = if (isVerification) hand else "$hand (${index + 1}/4)"
    }

    /** The instruction's colour. */
    fun setDefaultTextColor(color: Int) { instruction.setTextColor(color) }

    /** The "powered by" line's colour. */
    fun setPoweredByColor(color: Int) { poweredBy.setTextColor(color) }

    /** The panel's colour. */
    fun setTipBackgroundColor(color: Int) { panel.setColor(color) }

    /** Shows or hides the "powered by" line. */
    fun setPoweredByVisible(visible: Boolean) { poweredBy.visibility = if (visible) VISIBLE else GONE }
}
