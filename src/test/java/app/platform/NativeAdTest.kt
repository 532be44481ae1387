package app.platform

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.nativead.NativeAd
import dart.DartExecutorHost
import dart.DartMessageDispatcher
import java.lang.ref.WeakReference
import java.nio.charset.StandardCharsets
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import templates.FontStyle
import templates.TemplateSpec
import templates.TemplateType
import templates.TextStyle
import v4.PaidEventForwarder
import v6.AdEventManager
import v6.NativeAdController

@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    // The "args" of each call Dart receives on the ads channel.
    private val events = ArrayList<JSONObject>()
    private val dart = DartExecutorHost(DartMessageDispatcher { channel, message, _ ->
        assertEquals("plugins.flutter.io/google_mobile_ads", channel)
        val call = JSONObject(StandardCharsets.UTF_8.decode(message!!).toString())
        assertEquals("onAdEvent", call.getString("method"))
        events.add(call.getJSONObject("args"))
    })
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val cta = TextStyle(ColorDrawable(0xFF00FF00.toInt()), ColorDrawable(0xFF0000FF.toInt()),
        FontStyle.BOLD, 14f)
    private val spec = TemplateSpec(TemplateType.MEDIUM, ColorDrawable(0xFF112233.toInt()), cta)
    private val controller = NativeAdController(activity, 7, AdEventManager(dart), spec)
    private val handler = PlatformHandler(controller)
    private val ad = NativeAd()

    @Test
    fun loadedAdIsStyledBoundAndReported() {
        handler.onNativeAdLoaded(ad)
        val view = controller.templateView!!
        assertSame(activity, view.context)
        val style = view.style!!
        assertSame(spec.mainBackgroundColor, style.mainBackgroundColor)
        assertSame(spec.mainBackgroundColor, view.background)
        assertSame(cta.backgroundColor, style.callToActionBackground)
        assertEquals(0xFF0000FF.toInt(), style.callToActionTextColor)
        assertSame(Typeface.DEFAULT_BOLD, style.callToActionTypeface)
        assertEquals(14f, style.callToActionTextSize)
        style.run {
            listOf(primaryBackground, primaryTextColor, primaryTypeface, primaryTextSize,
                secondaryBackground, secondaryTextColor, secondaryTypeface, secondaryTextSize,
                tertiaryBackground, tertiaryTextColor, tertiaryTypeface, tertiaryTextSize)
        }.forEach { assertNull(it) }
        assertSame(ad, view.ad)
        assertTrue(ad.paidEventListener is PaidEventForwarder)
        assertEquals(1, events.size)
        assertEquals(7, events[0].getInt("adId"))
        assertEquals("onAdLoaded", events[0].getString("eventName"))
    }

    @Test
    fun paidEventReachesDart() {
        handler.onNativeAdLoaded(ad)
        ad.paidEventListener!!.onPaidEvent(AdValue(1500L, 2, "USD"))
        val event = events.last()
        assertEquals(7, event.getInt("adId"))
        assertEquals("onPaidEvent", event.getString("eventName"))
        assertEquals(1500L, event.getLong("valueMicros"))
        assertEquals(2, event.getInt("precision"))
        assertEquals("USD", event.getString("currencyCode"))
    }

    @Test
    fun collectedControllerBuildsNothing() {
        handler.target = WeakReference<NativeAdController>(null)
        handler.onNativeAdLoaded(ad)
        assertNull(controller.templateView)
        assertNull(ad.paidEventListener)
        assertTrue(events.isEmpty())
    }
}
