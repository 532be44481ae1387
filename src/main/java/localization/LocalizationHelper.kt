/*
 * Turns locale tags into Locale objects, using only the first two parts of the tag.
 */
package localization

import android.content.Context

import java.util.Locale

class LocalizationHelper(@JvmField val context: Context) {
    companion object {
        // "en-US" and "en_US" both give language en, country US.
        @JvmStatic
        fun localeFromString(name: String): Locale {
            val parts = name.split('-', '_')
            // A tag with no country part, such as "fr", gives an empty country.
            return Locale(parts[0], parts.getOrElse(1) { "" })
        }
    }
}
