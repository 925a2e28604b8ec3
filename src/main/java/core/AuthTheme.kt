/*
 * The scan screen's colours, in a dark and a light palette.
 */
package core

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color

/** The colours of one palette. */
data class AuthTheme(
    val backgroundColor: Int,
    val textColor: Int,
    val mutedTextColor: Int,
    val tipBackgroundColor: Int,
    val activeColor: Int,
    val inactiveColor: Int,
    val activeShadowColor: Int,
)

/** Chooses the palette for a theme mode. */
object AuthThemes {
    private val DARK = AuthTheme(
        backgroundColor = Color.rgb(18, 18, 18),
        textColor = Color.WHITE,
        mutedTextColor = Color.rgb(179, 179, 179),
        tipBackgroundColor = Color.argb(230, 30, 30, 30),
        activeColor = Color.rgb(255, 214, 10),
        inactiveColor = Color.WHITE,
        activeShadowColor = Color.rgb(255, 214, 10),
    )
    private val LIGHT = AuthTheme(
        backgroundColor = Color.WHITE,
        textColor = Color.rgb(17, 17, 17),
        mutedTextColor = Color.rgb(96, 96, 96),
        tipBackgroundColor = Color.argb(242, 255, 255, 255),
        activeColor = Color.rgb(0, 102, 204),
        inactiveColor = Color.rgb(17, 17, 17),
        activeShadowColor = Color.rgb(0, 102, 204),
    )

    /** "dark" or "light" pick that palette; "system" or none follows the device's night mode. */
    fun resolve(context: Context, themeMode: String?): AuthTheme = when (themeMode) {
        "dark" -> DARK
        "light" -> LIGHT
        else -> {
            val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (night == Configuration.UI_MODE_NIGHT_YES) DARK else LIGHT
        }
    }
}
