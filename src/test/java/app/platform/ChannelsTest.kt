/*
 * Drives the channels the way Dart would. A fake dispatcher records every outgoing message and
 * answers each with "[1]", while call() feeds JSON method calls in and collects the replies. Tests
 * cover raw message handlers on direct and background queues, the platform channel's methods and
 * error replies on a Robolectric activity, and back handling. They also cover name decoding for
 * orientations, UI modes and overlays, the scribe, keyboard and spell-check channels, and renderer
 * attach and detach.
 */
package app.platform

import activity.BackPressActivity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.view.inputmethod.InputMethodManager

import channels.CallHandler
import channels.MessageHandler
import channels.Messenger
import channels.MethodCodecs
import channels.QueueOptions

import dart.DartExecutorHost
import dart.DartMessageDispatcher

import embedding.ChannelBridge
import embedding.RendererSlot
import embedding.ScribeHost

import flow.PlatformChannelSupport

import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.platform.PlatformMessageHandler
import io.flutter.plugin.platform.PlatformPlugin

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

import scribe.ScribeChannel

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    /**
     * Each message sent toward Dart, recorded as the channel name followed by the decoded text, in
     * send order.
     */
    private val sent = ArrayList<String>()
    /**
     * Replies "[1]" to every outgoing message that asks for a reply; messengerDeliversBothWays
     * reads this value back.
     */
    private val dispatcher = DartMessageDispatcher { channel, message, reply ->
        sent.add("$channel ${text(message)}")
        reply?.reply(ByteBuffer.wrap("[1]".toByteArray()))
    }
    private val executor = DartExecutorHost(dispatcher)

    /**
     * Decodes a duplicate so the buffer's own position is left untouched for any other reader; a
     * null buffer stays null.
     */
    private fun text(buffer: ByteBuffer?) =
        buffer?.let { StandardCharsets.UTF_8.decode(it.duplicate()).toString() }

    // Sends a call as Dart would and gives every reply, "none" for an empty one.
    private fun call(channel: String, method: String, args: String = "null"): List<String> {
        val replies = ArrayList<String>()
        // This is the JSON codec's method-call envelope, with args pasted in raw, so callers pass
        // JSON text such as a quoted string or an array.
        val message = """{"method": "$method", "args": $args}""".toByteArray()
        dispatcher.handleMessageFromDart(channel, ByteBuffer.wrap(message)) {
            replies.add(text(it) ?: "none")
        }
        return replies
    }

    private fun platform(
        activity: Activity,
        delegate: PlatformPlugin.PlatformPluginDelegate? = null
    ): PlatformChannelSupport {
        // The support object starts with no handler. The platform plugin, wrapped in a message
        // handler, does the actual work, and platformChannelCalls clears it again at the end.
        val support = PlatformChannelSupport(null)
        support.handler = PlatformMessageHandler(PlatformPlugin(activity, delegate))
        // The bridge itself is not kept, because registering the handler on the executor is enough
        // for calls on "flutter/platform" to reach the support object.
        ChannelBridge(executor, "flutter/platform", MethodCodecs.json)
            .setMethodCallHandler(PlatformHandler(support, 11))
        return support
    }

    @Test
    fun messengerDeliversBothWays() {
        // The latch counts one delivery per channel. The background queue may answer on another
        // thread, so the test waits on the latch instead of reading call()'s replies.
        val got = CountDownLatch(2)
        val handler = MessageHandler { message, reply -> got.countDown(); reply.reply(message) }
        executor.setMessageHandler("a", handler)
        executor.setMessageHandler("b", handler, executor.makeBackgroundTaskQueue(QueueOptions()))
        call("a", "x")
        call("b", "x")
        assertTrue(got.await(5, TimeUnit.SECONDS))
        var reply: String? = null
        // send goes out through the dispatcher, which records "c hi" and calls the reply at once,
        // so reply is set before the asserts run.
        executor.send("c", ByteBuffer.wrap("hi".toByteArray())) { reply = text(it) }
        assertEquals(listOf("c hi"), sent)
        assertEquals("[1]", reply)
        // A channel with no handler still gets exactly one reply, an empty one, which call() shows
        // as "none".
        assertEquals(listOf("none"), call("unknown", "x"))
    }

    @Test
    fun platformChannelCalls() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var handlesBack = false
        // The delegate only records what setFrameworkHandlesBack receives, so the back-handling
        // call can be checked later.
        val support = platform(activity, object : PlatformPlugin.PlatformPluginDelegate {
            override fun setFrameworkHandlesBack(frameworkHandlesBack: Boolean) {
                handlesBack = frameworkHandlesBack
            }
        })
        // A successful call with no result comes back as a one-element array holding null.
        val ok = listOf("[null]")
        val p = "flutter/platform"
        val landscape = "[\"DeviceOrientation.landscapeLeft\"]"
        assertEquals(ok, call(p, "SystemSound.play", "\"SystemSoundType.click\""))
        assertEquals(ok, call(p, "HapticFeedback.vibrate", "\"HapticFeedbackType.heavyImpact\""))
        assertEquals(
            ok, call(p, "SystemChrome.setPreferredOrientations", landscape)
        )
        // A list holding only landscapeLeft maps to plain landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        val description = """{"label": "Notes", "primaryColor": 3368601}"""
        assertEquals(ok, call(p, "SystemChrome.setApplicationSwitcherDescription", description))
        // The task description is read by reflection from the activity's field, to check what the
        // call stored.
        val task = ReflectionHelpers.getField<android.app.ActivityManager.TaskDescription>(
            activity, "mTaskDescription"
        )
        assertEquals("Notes", task.label)
        // 3368601 is 0x336699; the stored color gains full alpha, so the expected value is
        // 0xFF336699.
        assertEquals(0xFF336699.toInt(), task.primaryColor)
        val decor = activity.window.decorView
        val immersive = "\"SystemUiMode.immersive\""
        assertEquals(ok, call(p, "SystemChrome.setEnabledSystemUIMode", immersive))
        // Immersive mode must set the immersive flag on the decor view.
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE != 0)
        val top = "[\"SystemUiOverlay.top\"]"
        assertEquals(ok, call(p, "SystemChrome.setEnabledSystemUIOverlays", top))
        // Masking with 0x6 keeps the hide-navigation and fullscreen bits. Enabling only the top
        // overlay hides navigation but leaves the status bar shown.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.systemUiVisibility and 0x6)
        assertEquals(ok, call(p, "SystemChrome.restoreSystemUIOverlays"))
        val style = """{"statusBarColor": 255}"""
        assertEquals(ok, call(p, "SystemChrome.setSystemUIOverlayStyle", style))
        assertEquals(255, activity.window.statusBarColor)
        assertEquals(ok, call(p, "SystemChrome.setSystemUIChangeListener"))
        assertEquals(ok, call(p, "Clipboard.setData", """{"text": "copied"}"""))
        val plain = "\"text/plain\""
        // Clipboard text comes back as an object under "text", inside the success array.
        assertEquals(listOf("""[{"text":"copied"}]"""), call(p, "Clipboard.getData", plain))
        assertEquals(listOf("""[{"value":true}]"""), call(p, "Clipboard.hasStrings"))
        assertEquals(ok, call(p, "Share.invoke", "\"hi\""))
        // Share starts a chooser whose inner intent carries the text as plain text.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", share.type)
        assertEquals("hi", share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(ok, call(p, "SystemNavigator.setFrameworkHandlesBack", "true"))
        assertTrue(handlesBack)
        // No back callbacks are registered, so pop finishes the activity; compare
        // popRunsTheNewestBackCallback.
        assertEquals(ok, call(p, "SystemNavigator.pop"))
        assertTrue(activity.isFinishing)

        // Error replies are [code, message, details]; an unknown clipboard format gets only that.
        val error = """["error","SystemSoundType.beep",null]"""
        assertEquals(listOf(error), call(p, "SystemSound.play", "\"SystemSoundType.beep\""))
        val noFormat = """["error","No such clipboard content format: text\/html",null]"""
        assertEquals(listOf(noFormat), call(p, "Clipboard.getData", "\"text/html\""))
        // A missing key makes the JSON lookup fail, and the error reply's message starts with
        // "JSON error: ".
        assertTrue(call(p, "Clipboard.setData", "{}")[0].startsWith("[\"error\",\"JSON error: "))
        assertTrue(call(p, "SystemChrome.setApplicationSwitcherDescription", "{}")[0]
            .startsWith("[\"error\","))
        // An unknown method gets the empty reply used for methods that are not implemented.
        assertEquals(listOf("none"), call(p, "SystemChrome.unknown"))
        assertTrue(call(p, "Clipboard.setData", "\"not an object\"")[0].startsWith("[\"error\","))
        // With the handler cleared, calls get no reply at all, not even the empty one.
        support.handler = null
        assertEquals(emptyList<String>(), call(p, "SystemSound.play", "\"SystemSoundType.click\""))
    }

    @Test
    fun popRunsTheNewestBackCallback() {
        // This activity has a back dispatcher, so pop runs a callback instead of finishing the
        // activity.
        val activity = Robolectric.buildActivity(BackPressActivity::class.java).setup().get()
        val ran = ArrayList<String>()
        activity.backDispatcher().addCallback { ran.add("first") }
        activity.backDispatcher().addCallback { ran.add("second") }
        platform(activity)
        assertEquals(listOf("[null]"), call("flutter/platform", "SystemNavigator.pop"))
        // Only the callback added last runs, and the activity stays open.
        assertEquals(listOf("second"), ran)
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun decodeRules() {
        // The decoders are called statically, with the support object as their first argument.
        val support = PlatformChannelSupport(null)
        fun orientations(vararg names: String) = PlatformChannelSupport.decodeOrientations(
            support, JSONArray(names.map { "DeviceOrientation.$it" })
        )
        // An empty list leaves the orientation unspecified. For two entries the expected result
        // depends on the pair: portraitDown with portraitUp gives user portrait, and
        // landscapeRight with portraitUp gives reverse landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, orientations())
        assertEquals(
            ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT,
            orientations("portraitDown", "portraitUp")
        )
        assertEquals(
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            orientations("landscapeRight", "portraitUp")
        )
        // The edgeToEdge mode and the pair of bottom and top overlays are both expected to decode
        // to 3.
        assertEquals(3, PlatformChannelSupport.decodeUiMode(support, "SystemUiMode.edgeToEdge"))
        assertEquals(
            3, PlatformChannelSupport.decodeOverlays(
                support, JSONArray(listOf("SystemUiOverlay.bottom", "SystemUiOverlay.top"))
            )
        )
        for (bad in listOf<() -> Unit>(
            { orientations("sideways") },
            { PlatformChannelSupport.decodeUiMode(support, "SystemUiMode.dim") },
            { PlatformChannelSupport.decodeOverlays(support, JSONArray(listOf("Overlay.x"))) }
        )) {
            // Any unknown name, whether an orientation, a UI mode or an overlay, fails with
            // NoSuchFieldException rather than falling back to a default.
            assertTrue(runCatching(bad).exceptionOrNull() is NoSuchFieldException)
        }
    }

    @Test
    fun scribeKeyboardAndSpellCheckChannels() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val scribe = ScribeChannel()
        ChannelBridge(executor, "flutter/scribe", MethodCodecs.json)
            .setMethodCallHandler(PlatformHandler(scribe, 0))
        // While no host is set, the scribe handler sends no reply at all.
        assertEquals(emptyList<String>(), call("flutter/scribe", "Scribe.isFeatureAvailable"))
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        scribe.host = ScribeHost(imm, activity.window.decorView)
        // Once a host is set, both feature checks report false in this environment, and starting
        // handwriting succeeds with null.
        assertEquals(listOf("[false]"), call("flutter/scribe", "Scribe.isFeatureAvailable"))
        val available = "Scribe.isStylusHandwritingAvailable"
        assertEquals(listOf("[false]"), call("flutter/scribe", available))
        assertEquals(listOf("[null]"), call("flutter/scribe", "Scribe.startStylusHandwriting"))

        // The handler registers itself on "flutter/keyboard"; until a target is set, the reported
        // state is an empty map.
        val keyboard = PlatformHandler(executor as Messenger)
        assertEquals(listOf("[{}]"), call("flutter/keyboard", "getKeyboardState"))
        // The target maps key codes to key codes. JSON object keys are strings, so the reply has
        // the key quoted and the value as a bare number.
        keyboard.target = mapOf(4294969089L to 4294969089L)
        assertEquals(
            listOf("""[{"4294969089":4294969089}]"""), call("flutter/keyboard", "getKeyboardState")
        )

        // Like scribe, spell check sends nothing while no target is set. Afterwards the handler
        // assigned below answers by appending "?" to the second argument.
        val spellCheck = PlatformHandler(executor)
        val args = """["en-US", "helo"]"""
        val check = "SpellCheck.initiateSpellCheck"
        assertEquals(emptyList<String>(), call("flutter/spellcheck", check, args))
        spellCheck.target = CallHandler { call, result ->
            result.success((call.arguments as JSONArray).getString(1) + "?")
        }
        assertEquals(listOf("[\"helo?\"]"), call("flutter/spellcheck", check, args))
        // Any other method on this channel gets the empty reply.
        assertEquals(listOf("none"), call("flutter/spellcheck", "SpellCheck.other"))
    }

    @Test
    fun rendererSlotFollowsAttachAndDetach() {
        // The slot holds the renderer only between attach and detach.
        val slot = RendererSlot()
        val renderer = FlutterRenderer()
        val listener = PlatformHandler(slot, 0)
        listener.attachRenderer(renderer)
        assertSame(renderer, slot.renderer)
        listener.detachRenderer()
        assertNull(slot.renderer)
    }
}
