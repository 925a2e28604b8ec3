/*
 * The success state over the whole scan screen; once shown, it ends the flow with the result.
 */
package core

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.fensatra.sdk.ScanActivity
import org.fensatra.sdk.VeryResult

/** Hidden until [showSuccess]; [context] is the scan screen it ends. */
class ResultOverlayView(context: Context, themeMode: String) : FrameLayout(context) {
    private val theme = AuthThemes.resolve(context, themeMode)

    init {
        visibility = GONE
        isClickable = true
        setBackgroundColor(theme.backgroundColor)
    }

    /** Shows the success state, then ends the flow with [ScanExit.succeed] for [result]. */
    fun showSuccess(result: VeryResult) {
        removeAllViews()
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
        val size = UiUtils.dpToPx(72, context)
        column.addView(ImageView(context).apply { setImageDrawable(UiUtils.loadIcon(context, "result-success")) }, LinearLayout.LayoutParams(size, size))
        column.addView(TextView(context).apply {
            text = Localization.text(context, "result_success_title", "Success")
            textSize = 22f
            setTextColor(theme.textColor)
        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        addView(column, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        visibility = VISIBLE
        // Over everything, the status text shown after the captures included.
        bringToFront()
        // The success state stays in view for a moment before the screen closes.
        postDelayed({ ScanExit.succeed(context as ScanActivity, result) }, 1500L)
    }
}
