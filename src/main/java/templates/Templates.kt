/*
 * Describes how a native ad template looks. TemplateSpec carries the template type and the text
 * styles sent from Dart. TemplateStyle holds flat colours, typefaces and text sizes, one set for
 * each text area. TemplateType ties each template to a layout resource, and FontStyle maps each
 * style name to an Android Typeface.
 */
package templates

import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import app.platform.R

// What a TemplateView applies; a null field keeps the template's own look.
class TemplateStyle {
    @JvmField var mainBackgroundColor: ColorDrawable? = null
    @JvmField var callToActionBackground: ColorDrawable? = null
    /**
     * Text colours here are plain colour ints, while TextStyle carries its text colour as a
     * ColorDrawable.
     */
    @JvmField var callToActionTextColor: Int? = null
    @JvmField var callToActionTypeface: Typeface? = null
    @JvmField var callToActionTextSize: Float? = null
    @JvmField var primaryBackground: ColorDrawable? = null
    @JvmField var primaryTextColor: Int? = null
    @JvmField var primaryTypeface: Typeface? = null
    @JvmField var primaryTextSize: Float? = null
    @JvmField var secondaryBackground: ColorDrawable? = null
    @JvmField var secondaryTextColor: Int? = null
    @JvmField var secondaryTypeface: Typeface? = null
    @JvmField var secondaryTextSize: Float? = null
    @JvmField var tertiaryBackground: ColorDrawable? = null
    @JvmField var tertiaryTextColor: Int? = null
    @JvmField var tertiaryTypeface: Typeface? = null
    @JvmField var tertiaryTextSize: Float? = null
}

// The template and styles Dart asks a native ad to be shown with; absent styles are null.
class TemplateSpec(
    @JvmField val templateType: TemplateType,
    @JvmField val mainBackgroundColor: ColorDrawable? = null,
    @JvmField val callToActionStyle: TextStyle? = null,
    @JvmField val primaryTextStyle: TextStyle? = null,
    @JvmField val secondaryTextStyle: TextStyle? = null,
    @JvmField val tertiaryTextStyle: TextStyle? = null,
)

/**
 * Every part defaults to null, so a style sent without some parts just leaves those parts null.
 */
class TextStyle(
    @JvmField val backgroundColor: ColorDrawable? = null,
    @JvmField val textColor: ColorDrawable? = null,
    @JvmField val fontStyle: FontStyle? = null,
    private val size: Float? = null,
) {
    /**
     * size is private and read only through this method.
     */
    fun size(): Float? = size
}

enum class FontStyle {
    NORMAL, BOLD, ITALIC, MONOSPACE;

    /**
     * ITALIC is the default family in italic from defaultFromStyle; the other three are the shared
     * Typeface constants.
     */
    fun typeface(): Typeface = when (this) {
        NORMAL -> Typeface.DEFAULT
        BOLD -> Typeface.DEFAULT_BOLD
        ITALIC -> Typeface.defaultFromStyle(Typeface.ITALIC)
        MONOSPACE -> Typeface.MONOSPACE
    }
}

/**
 * layoutId is the layout resource used for the template.
 */
enum class TemplateType(@JvmField val layoutId: Int) {
    SMALL(R.layout.small_template),
    MEDIUM(R.layout.medium_template),
}
