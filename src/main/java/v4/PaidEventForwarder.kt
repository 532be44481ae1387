/*
 * Lets a native ad report paid events: each AdValue delivered is passed to the event manager
 * together with the ad id the controller holds at that moment.
 */
package v4

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import v6.AdEventManager
import v6.NativeAdController

// Forwards an ad's paid events to the manager under the controller's ad id.
class PaidEventForwarder(
    private val manager: AdEventManager,
    private val controller: NativeAdController,
) : OnPaidEventListener {

    override fun onPaidEvent(value: AdValue) {
        manager.onPaidEvent(controller.adId, value)
    }
}
