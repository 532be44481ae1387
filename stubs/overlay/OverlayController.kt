// Stands in for the ad SDK's overlay controller and its webview.
package overlay

import android.util.Log

class OverlayController(@JvmField var webView: OverlayWebView?)

class OverlayWebView {
    fun zzI() {
        Log.i("OverlayWebView", "zzI")
    }
}
