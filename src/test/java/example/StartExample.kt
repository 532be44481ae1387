/*
 * Builds a Robolectric activity and puts PlatformHandler wrappers on the platform and scribe
 * channels of one DartExecutorHost. It then pushes JSON method calls through the dispatcher as if
 * they came from Dart. Each reply reaches the callback passed with its call and is printed beside
 * it. Anything sent toward Dart is printed by the dispatcher's own lambda.
 */
package example

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

import app.platform.PlatformHandler

import channels.Messenger
import channels.MethodCodecs

import dart.DartExecutorHost
import dart.DartMessageDispatcher

import embedding.ChannelBridge
import embedding.ScribeHost

import flow.PlatformChannelSupport

import io.flutter.plugin.platform.PlatformMessageHandler
import io.flutter.plugin.platform.PlatformPlugin

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import scribe.ScribeChannel

// The start: does the engine's part under Robolectric, registering the channels as the embedding
// would, then sends method calls as Dart would and prints each reply.
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /**
     * Decodes a duplicate so the buffer's own position stays put for other readers; a null buffer
     * gives null, which a string template prints as the word null.
     */
    private fun text(buffer: ByteBuffer?) =
        buffer?.let { StandardCharsets.UTF_8.decode(it.duplicate()).toString() }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Plays Dart's side: it prints every message sent to Dart and ignores the third argument.
        val dispatcher = DartMessageDispatcher { channel, message, _ ->
            println("Dart received on $channel: ${text(message)}")
        }
        val executor = DartExecutorHost(dispatcher)
        val json = MethodCodecs.json
        val support = PlatformChannelSupport(null)
        // The PlatformPlugin has no delegate, so clipboard, haptic and window calls act on the
        // Robolectric activity.
        support.handler = PlatformMessageHandler(PlatformPlugin(activity, null))
        ChannelBridge(executor, "flutter/platform", json)
            .setMethodCallHandler(PlatformHandler(support, 11))
        val scribe = ScribeChannel()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Scribe calls reach the activity's input method manager and its decor view.
        scribe.host = ScribeHost(imm, activity.window.decorView)
        ChannelBridge(executor, "flutter/scribe", json)
            .setMethodCallHandler(PlatformHandler(scribe, 0))
        PlatformHandler(executor as Messenger)
        PlatformHandler(executor)

        val calls = listOf(
            "flutter/platform" to """{"method": "Clipboard.setData", "args": {"text": "hello"}}""",
            "flutter/platform" to """{"method": "Clipboard.getData", "args": "text/plain"}""",
            "flutter/platform" to """{"method": "Clipboard.hasStrings", "args": "text/plain"}""",
            "flutter/keyboard" to """{"method": "getKeyboardState", "args": null}""",
            "flutter/scribe" to """{"method": "Scribe.isFeatureAvailable", "args": null}"""
        )
        for ((channel, call) in calls) {
            // The JSON text is sent as UTF-8 bytes, the same charset text uses to decode the
            // replies.
            val message = ByteBuffer.wrap(call.toByteArray(StandardCharsets.UTF_8))
            dispatcher.handleMessageFromDart(channel, message) { reply ->
                println("$call -> ${text(reply)}")
            }
        }
    }
}
