// Stands in for the Google Mobile Ads SDK's loaded native ad.
package com.google.android.gms.ads.nativead

import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo

/**
 * Constructible here; the SDK's NativeAd is abstract.
 */
class NativeAd(@JvmField val responseInfo: ResponseInfo? = null) {

    @JvmField var paidEventListener: OnPaidEventListener? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        paidEventListener = listener
    }

    interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}
