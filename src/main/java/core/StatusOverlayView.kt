/*
 * A full-screen status line, such as "Almost done", shown while a scan is submitted.
 */
package core

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView

/** A status text centred on the theme's background. */
class StatusOverlayView(context: Context, themeMode: String) : FrameLayout(context) {
    private val label = TextView(context).apply { textSize = 22f; gravity = Gravity.CENTER }

    init {
        val theme = AuthThemes.resolve(context, themeMode)
        setBackgroundColor(theme.backgroundColor)
        label.setTextColor(theme.textColor)
        isClickable = true
        addView(label, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
    }

    /** The text shown. */
    fun setStatusText(text: String) { label.text = text }

    /** Shows the overlay over [root], once. */
    fun attachTo(root: ViewGroup) {
        if (parent === root) return
        (parent as? ViewGroup)?.removeView(this)
        root.addView(this, LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /** Removes the overlay. */
    fun dismiss() { (parent as? ViewGroup)?.removeView(this) }
}
