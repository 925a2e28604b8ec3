/*
 * The hint over the preview that tells the user how to move the palm.
 */
package core

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

/** Shows the hint for the palm engine's adjustment code; none for -1 and 0. */
class AdjustmentHintView(context: Context) : TextView(context) {
    init {
        gravity = Gravity.CENTER
        textSize = 22f
        setTextColor(Color.WHITE)
        // A shadow keeps the text readable over any camera image.
        setShadowLayer(6f, 0f, 0f, Color.BLACK)
        visibility = GONE
    }

    /** Shows the hint for [adjustment]: 1 move closer, 2 move back. */
    fun update(adjustment: Int, gesture: Int, touchPoints: LongArray?) {
        val hint = when (adjustment) {
            1 -> Localization.text(context, "scan_hint_closer", "Move your palm closer")
            2 -> Localization.text(context, "scan_hint_back", "Move your palm back")
            else -> null
        }
        text = hint
        visibility = if (hint == null) GONE else VISIBLE
    }
}
