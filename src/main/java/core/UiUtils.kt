/*
 * Small helpers shared by the scan screen's views.
 */
package core

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import kotlin.math.roundToInt

/** Unit conversion and icon loading. */
object UiUtils {
    /** [dp] in pixels at [context]'s display density. */
    fun dpToPx(dp: Int, context: Context): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    /** The asset icon "<name>.png", or null when there is none. */
    fun loadIcon(context: Context, name: String): BitmapDrawable? = runCatching {
        context.assets.open("$name.png").use { BitmapFactory.decodeStream(it) }
    }.getOrNull()?.let { BitmapDrawable(context.resources, it) }
}
