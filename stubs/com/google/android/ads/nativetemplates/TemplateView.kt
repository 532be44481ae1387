// Stands in for the native-templates library's view that lays out a native ad.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAd
import templates.TemplateStyle

class TemplateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    @JvmField
    var style: TemplateStyle? = null

    @JvmField
    var ad: NativeAd? = null

    fun setStyles(styles: TemplateStyle) {
        style = styles
        styles.mainBackgroundColor?.let { background = it }
    }

    fun setNativeAd(nativeAd: NativeAd) {
        // Only stores the ad, unlike the library's view, which fills its child views from it.
        ad = nativeAd
    }
}
