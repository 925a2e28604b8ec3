/*
 * The error sheet at the bottom of the scan screen; its action button closes it and runs the
 * caller's retry or finish decision.
 */
package sheet

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import core.AuthThemes
import core.UiUtils

/** What one sheet shows; [mutedColor] is the message's colour. */
data class ResultSheetModel(
    val icon: Drawable?,
    val title: String,
    val message: String,
    val action: String,
    val mutedColor: Int,
)

/** A bottom sheet over a dimmed screen, with one action button. */
class ResultBottomSheet(context: Context) : FrameLayout(context) {
    private val icon = ImageView(context)
    private val title = TextView(context).apply { textSize = 20f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER }
    private val message = TextView(context).apply { textSize = 15f; gravity = Gravity.CENTER }
    private val action = Button(context)
    private val panel = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
    private var onAction: (() -> Unit)? = null

    init {
        setBackgroundColor(Color.argb(128, 0, 0, 0))
        isClickable = true
        val pad = UiUtils.dpToPx(24, context)
        panel.setPadding(pad, pad, pad, pad)
        val iconSize = UiUtils.dpToPx(56, context)
        panel.addView(icon, LinearLayout.LayoutParams(iconSize, iconSize))
        panel.addView(title, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = UiUtils.dpToPx(16, context) })
        panel.addView(message, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = UiUtils.dpToPx(8, context) })
        panel.addView(action, LinearLayout.LayoutParams(MATCH_PARENT, UiUtils.dpToPx(48, context)).apply { topMargin = pad })
        addView(panel, LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        action.setOnClickListener {
            (parent as? ViewGroup)?.removeView(this)
            onAction?.invoke()
        }
    }

    /** Fills the sheet from [model] in the palette of [themeMode]. */
    fun bind(model: ResultSheetModel, themeMode: String) {
        val theme = AuthThemes.resolve(context, themeMode)
        val radius = UiUtils.dpToPx(20, context).toFloat()
        panel.background = GradientDrawable().apply {
            setColor(theme.backgroundColor)
            cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
        }
        icon.setImageDrawable(model.icon)
        title.text = model.title
        title.setTextColor(theme.textColor)
        message.text = model.message
        message.setTextColor(model.mutedColor)
        action.text = model.action
        action.setTextColor(theme.backgroundColor)
        action.background = GradientDrawable().apply { setColor(theme.activeColor); cornerRadius = radius }
    }

    /** Runs [callback] when the action button is tapped, after the sheet closes. */
    fun setOnAction(callback: () -> Unit) { onAction = callback }

    /** Shows the sheet over [root]. */
    fun show(root: ViewGroup) { root.addView(this, LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
}
