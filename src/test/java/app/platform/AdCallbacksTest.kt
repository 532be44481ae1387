/*
 * Checks the signal-collection callbacks through PlatformHandler under Robolectric, reading
 * results from ShadowLog tags. A failure logs an error and a numbered event and retries up to a
 * limit; a flag override turns retries off, and a success ends them. The overlay callback reaches
 * its web view only when one exists.
 */
package app.platform

import adsclient.ClientSettings
import com.google.android.gms.internal.ads.zzbix
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import overlay.OverlayController
import overlay.OverlayWebView
import signals.InitializedWebView
import signals.SignalCollector

@RunWith(RobolectricTestRunner::class)
class AdCallbacksTest {
    private val collector = SignalCollector(RuntimeEnvironment.getApplication())
    private val handler = PlatformHandler(collector, 0)

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag)

    /**
     * Flag overrides live on a shared singleton, so they are cleared after each test to keep later
     * tests on the defaults.
     */
    @After
    fun resetFlags() = ClientSettings.instance.flags.overrides.clear()

    @Test
    fun failuresReportAndRetryUpToTheLimit() {
        // Four failures give four events, numbered 0 to 3, but only three SignalCollector logs, so
        // retrying stops after three.
        repeat(4) { handler.zza(RuntimeException("boom")) }
        assertEquals("boom", logs("ErrorReporter")[0].throwable.message)
        val events = (0..3).map {
            "sgf sgf_reason=boom se=query_g ad_format=BANNER rtype=6 scar=true sgi_rn=$it"
        }
        assertEquals(events, logs("EventReporter").map { it.msg })
        assertEquals(3, logs("SignalCollector").size)
    }

    @Test
    fun noRetryWithTheFlagOff() {
        ClientSettings.instance.flags.overrides[zzbix.zzlp] = false
        handler.zza(RuntimeException("boom"))
        assertTrue(logs("SignalCollector").isEmpty())
    }

    @Test
    fun successReportsAndEndsRetries() {
        handler.zzb(InitializedWebView())
        assertTrue(logs("EventReporter")[0].msg.startsWith("sgs "))
        assertTrue(collector.initialized.get())
        handler.zza(RuntimeException("boom"))
        assertTrue(logs("SignalCollector").isEmpty())
    }

    @Test
    fun overlayCallbackRunsTheWebView() {
        PlatformHandler(OverlayController(OverlayWebView()), 0).zza(true, 0, null, null)
        // A controller with no web view logs nothing, so the single log comes from the first call.
        PlatformHandler(OverlayController(null), 0).zza(true, 0, null, null)
        assertEquals(1, logs("OverlayWebView").size)
    }
}
