/*
 * Holds what building a native ad view needs: the context, the ad id, the event manager and the
 * template style, plus the view once it has been created.
 */
package v6

import android.content.Context
import com.google.android.ads.nativetemplates.TemplateView
import templates.TemplateSpec

// A native ad shown through a template; templateView is set once the ad has loaded.
class NativeAdController(
    @JvmField val context: Context,
    @JvmField val adId: Int,
    @JvmField val manager: AdEventManager,
    @JvmField val templateStyle: TemplateSpec,
) {
    @JvmField
    var templateView: TemplateView? = null
}
