/*
 * Exercises native ad loading through PlatformHandler with a NativeAdController. The handler
 * builds a template view in the activity, styles it from the TemplateSpec, binds the ad, installs
 * a paid-event listener and reports load and paid events to Dart. A fake dispatcher checks that
 * every outgoing message is an onAdEvent call on the ads channel and keeps the args in order.
 */
package app.platform

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.nativead.NativeAd
import dart.DartExecutorHost
import dart.DartMessageDispatcher
import java.lang.ref.WeakReference
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import templates.*
import v4.PaidEventForwarder
import v6.AdEventManager
import v6.NativeAdController

@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    // The args of each "onAdEvent" call Dart receives on the ads channel.
    private val events = ArrayList<JSONObject>()
    private val dart = DartExecutorHost(DartMessageDispatcher { channel, message, _ ->
        assertEquals("plugins.flutter.io/google_mobile_ads", channel)
        val call = JSONObject(Charsets.UTF_8.decode(message!!).toString())
        assertEquals("onAdEvent", call.getString("method"))
        events.add(call.getJSONObject("args"))
    })
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Only the call-to-action text style is given, so the primary, secondary and tertiary styles
     * stay unset and must come out null.
     */
    private val cta = TextStyle(ColorDrawable(1), ColorDrawable(2), FontStyle.BOLD, 14f)
    private val spec = TemplateSpec(TemplateType.MEDIUM, ColorDrawable(3), cta)
    /**
     * Ad id 7 appears in every event sent.
     */
    private val controller = NativeAdController(activity, 7, AdEventManager(dart), spec)
    private val handler = PlatformHandler(controller)
    private val ad = NativeAd()

    @Test
    fun loadedAdIsStyledBoundAndReported() {
        handler.onNativeAdLoaded(ad)
        val view = controller.templateView!!
        assertSame(activity, view.context)
        assertSame(spec.mainBackgroundColor, view.background)
        view.style!!.run {
            assertSame(spec.mainBackgroundColor, mainBackgroundColor)
            assertSame(cta.backgroundColor, callToActionBackground)
            assertEquals(2, callToActionTextColor)
            // FontStyle.BOLD is expected to map to the default bold typeface.
            assertSame(Typeface.DEFAULT_BOLD, callToActionTypeface)
            assertEquals(14f, callToActionTextSize)
            listOf(primaryBackground, primaryTextColor, primaryTypeface, primaryTextSize,
                secondaryBackground, secondaryTextColor, secondaryTypeface, secondaryTextSize,
                tertiaryBackground, tertiaryTextColor, tertiaryTypeface, tertiaryTextSize)
        }.forEach { assertNull(it) }
        assertSame(ad, view.ad)
        // The listener is the forwarder that routes paid events to the manager.
        assertTrue(ad.paidEventListener is PaidEventForwarder)
        // JSONObject prints compactly, so the list matches this exact JSON; onAdLoaded adds no
        // fields.
        assertEquals("""[{"adId":7,"eventName":"onAdLoaded"}]""", events.toString())
    }

    @Test
    fun paidEventReachesDart() {
        handler.onNativeAdLoaded(ad)
        // 1500 micros, precision 2 and USD pass through unchanged, after adId and eventName.
        ad.paidEventListener!!.onPaidEvent(AdValue(1500L, 2, "USD"))
        val expected = """{"adId":7,"eventName":"onPaidEvent","valueMicros":1500,"precision":2,""" +
            """"currencyCode":"USD"}"""
        assertEquals(expected, events.last().toString())
    }

    @Test
    fun collectedControllerBuildsNothing() {
        // With the weak reference empty, loading builds no view, sets no listener and sends no
        // event.
        handler.target = WeakReference<NativeAdController>(null)
        handler.onNativeAdLoaded(ad)
        assertNull(controller.templateView)
        assertNull(ad.paidEventListener)
        assertTrue(events.isEmpty())
    }
}
