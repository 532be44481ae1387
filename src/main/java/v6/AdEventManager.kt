/*
 * Sends ad lifecycle and paid events to Dart as "onAdEvent" method calls over one JSON channel,
 * each call carrying adId and eventName plus any fields that belong to the event.
 */
package v6

import channels.Messenger
import channels.MethodCodecs
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.ResponseInfo
import embedding.ChannelBridge

// Reports ad events to Dart as "onAdEvent" calls on the ads plugin channel.
class AdEventManager(messenger: Messenger) {
    private val channel =
        ChannelBridge(messenger, "plugins.flutter.io/google_mobile_ads", MethodCodecs.json)

    // The stand-in ResponseInfo carries nothing to report.
    fun onAdLoaded(adId: Int, responseInfo: ResponseInfo?) {
        send(adId, "onAdLoaded", emptyMap())
    }

    fun onPaidEvent(adId: Int, value: AdValue) {
        send(adId, "onPaidEvent", mapOf("valueMicros" to value.valueMicros,
            "precision" to value.precision, "currencyCode" to value.currencyCode))
    }

    private fun send(adId: Int, eventName: String, extra: Map<String, Any?>) {
        // Map plus keeps the right-hand entry when keys clash, so event fields sit flat beside
        // adId and eventName, as the paid event's valueMicros shows.
        channel.invokeMethod("onAdEvent", mapOf("adId" to adId, "eventName" to eventName) + extra)
    }
}
