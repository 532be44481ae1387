/*
 * Checks the smaller roles PlatformHandler takes depending on what it is built with. These are a
 * flow builder and its sink rules, a window-layout listener added by reflection, overlay building
 * from pending mutations, localized string lookup, image decoding, a counter, a one-shot stream
 * and a view refresh. Most results are read straight from the wrapped object or from ShadowLog.
 */
package app.platform

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

import embedding.ScribeHost

import flow.DataFlow
import flow.FlowSink

import imaging.DecodeRequest

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong
import java.util.function.Consumer

import javax.imageio.ImageIO

import kotlin.jvm.internal.ClassReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import local.LocalPersistence

import localization.LocalizationHelper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import widgets.ViewController
import widgets.ViewOwner

@RunWith(RobolectricTestRunner::class)
class RolesTest {
    /**
     * Collects on the test thread with runBlocking and returns every emitted value in order.
     */
    private fun collect(flow: DataFlow): List<Any?> {
        val got = ArrayList<Any?>()
        runBlocking { flow.collect { got.add(it) } }
        return got
    }

    @Test
    fun flowsPassValuesThroughTheirSinks() {
        val flow = PlatformHandler { sink -> sink.emit(1); sink.emit(2) }
        assertEquals(listOf(1, 2), collect(flow))
        // Wrapping a flow passes its values through unchanged.
        assertEquals(listOf(1, 2), collect(PlatformHandler(flow, 1)))
        val otherContext = PlatformHandler { sink -> withContext(Dispatchers.IO) { sink.emit(1) } }
        // Emitting from a different coroutine context is refused with IllegalStateException.
        assertTrue(runCatching { collect(otherContext) }.exceptionOrNull() is IllegalStateException)
        var kept: FlowSink? = null
        collect(PlatformHandler { sink -> kept = sink })
        // A sink kept past the end of collection can no longer emit.
        assertTrue(runCatching { runBlocking { kept!!.emit(3) } }.isFailure)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The flow built on the scribe host emits a single false here.
        assertEquals(listOf(false), collect(PlatformHandler(ScribeHost(imm, View(activity)), 15)))
    }

    class LayoutInfo

    // A window component as the extension library gives it, keeping its listeners.
    class Component {
        /**
         * Listeners are kept in a list, so the test can call accept directly and check that
         * removal happened.
         */
        val listeners = ArrayList<Consumer<Any>>()

        fun addWindowLayoutInfoListener(activity: Activity, consumer: Consumer<Any>) {
            listeners.add(consumer)
        }

        fun removeWindowLayoutInfoListener(consumer: Consumer<Any>) {
            listeners.remove(consumer)
        }
    }

    @Test
    fun windowLayoutListenerReachesTheCallbackUntilDisposed() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val component = Component()
        val got = ArrayList<Any>()
        // Passing the layout class as a ClassReference lets values of other types be filtered out.
        val subscription = PlatformHandler(javaClass.classLoader, 0).addWindowLayoutListener(
            component, ClassReference(LayoutInfo::class.java), activity
        ) { got.add(it) }
        val info = LayoutInfo()
        // Only the LayoutInfo value reaches the callback; the string fails the instance check and
        // is ignored.
        component.listeners.single().accept(info)
        component.listeners.single().accept("not layout info")
        assertEquals(listOf<Any>(info), got)
        // dispose removes the same proxy, which the list finds through the proxy's identity-based
        // equals.
        subscription.dispose()
        assertTrue(component.listeners.isEmpty())
    }

    @Test
    fun overlaysMergePendingMutationsInATransaction() {
        val persistence = LocalPersistence()
        // There are two mutations on one document, and later values win, so a ends as 3 and b
        // stays 2.
        persistence.pendingMutations["doc1"] = listOf(mapOf("a" to 1), mapOf("b" to 2, "a" to 3))
        PlatformHandler(persistence, 0).run()
        assertEquals(mapOf("a" to 3, "b" to 2), persistence.overlays["doc1"])
        // The overlay build is logged, and the test looks for that line.
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("build overlays") })
    }

    @Test
    fun localizedStrings() {
        val strings = PlatformHandler(LocalizationHelper(RuntimeEnvironment.getApplication()), 0)
        // Both the null locale and fr give the same app_name text, while an unknown name gives
        // null.
        assertEquals("Back end", strings.getLocalizedString("app_name", null))
        assertEquals("Back end", strings.getLocalizedString("app_name", "fr"))
        assertNull(strings.getLocalizedString("no_such_name", "en_US"))
    }

    @Test
    fun decodeImage() {
        val png = ByteArrayOutputStream()
        // A 3 by 2 PNG is encoded with ImageIO, and decoding must keep its size.
        ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png)
        val bytes = ByteBuffer.wrap(png.toByteArray())
        val bitmap = PlatformHandler(0).decodeImage(bytes, DecodeRequest())!!
        assertEquals(listOf(3, 2), listOf(bitmap.width, bitmap.height))
    }

    @Test
    fun smallRoles() {
        val counter = PlatformHandler(0)
        counter.increment()
        counter.increment()
        // The counter's target is an AtomicLong, so two increments give 2.
        assertEquals(2L, (counter.target as AtomicLong).get())
        val stream = ByteArrayInputStream(ByteArray(1))
        val streams = PlatformHandler(stream, 0)
        assertSame(stream, streams.takeStream())
        // takeStream hands the stream out once and returns null afterwards.
        assertNull(streams.takeStream())
        val view = View(RuntimeEnvironment.getApplication())
        PlatformHandler(ViewOwner(ViewController(view)), 0).refreshController()
        // refreshController reaches the view through the owner and its controller, then
        // invalidates it.
        assertTrue(shadowOf(view).wasInvalidated())
    }
}
