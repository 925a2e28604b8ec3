/*
 * Looks up the SDK's user-visible strings: the string resource named by a key, in the language
 * the host chose or else the device's, with an English fallback when there is no such resource.
 */
package core

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** String lookup by key, with a fallback. */
object Localization {
    @Volatile
    private var language: String? = null

    /** Picks the language, as a BCP 47 tag, for later [text] calls; blank means the device's. */
    fun setLanguage(tag: String) {
        language = tag.ifBlank { null }
    }

    /** The string resource named [key] in the chosen language, or [fallback] when there is none. */
    fun text(context: Context, key: String, fallback: String): String {
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        if (id == 0) return fallback
        val tag = language ?: return context.getString(id)
        val config = Configuration(context.resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) }
        return context.createConfigurationContext(config).getString(id)
    }
}
