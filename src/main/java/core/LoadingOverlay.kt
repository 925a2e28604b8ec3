/*
 * The loading overlay: a spinner over the whole screen while the scan gets ready or submits.
 */
package core

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

/** Shows the loading overlay. */
object LoadingOverlay {
    /** Covers [activity]'s screen with a spinner in [color], once; the overlay is held in [LoadingOverlayView.current]. */
    fun show(activity: Activity, color: Int, showPoweredBy: Boolean) {
        val shown = LoadingOverlayView.current
        if (shown != null && shown.parent != null && shown.context === activity) return
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val overlay = LoadingOverlayView(activity, color, showPoweredBy)
        content.addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        LoadingOverlayView.current = overlay
    }
}

/** A full-screen spinner that holds back touches from the screen beneath. */
class LoadingOverlayView(context: Context, color: Int, showPoweredBy: Boolean) : FrameLayout(context) {
    private val spinner = ProgressBar(context).apply { indeterminateTintList = ColorStateList.valueOf(color) }

    init {
        // A light spinner gets a dark backdrop and a dark one a light backdrop.
        setBackgroundColor(if (Color.luminance(color) > 0.5f) Color.argb(204, 0, 0, 0) else Color.argb(204, 255, 255, 255))
        isClickable = true
        val size = UiUtils.dpToPx(48, context)
        addView(spinner, LayoutParams(size, size, Gravity.CENTER))
        if (showPoweredBy) {
            val poweredBy = TextView(context).apply {
                text = Localization.text(context, "scan_powered_by", "Secured palm scan")
                setTextColor(color)
            }
            addView(poweredBy, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                bottomMargin = UiUtils.dpToPx(32, context)
            })
        }
    }

    /** Stops the spinner. */
    fun stopAnimation() { spinner.visibility = GONE }

    companion object {
        /** The overlay on screen, if any. */
        @Volatile
        var current: LoadingOverlayView? = null
    }
}
