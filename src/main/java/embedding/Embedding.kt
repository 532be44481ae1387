/*
 * Links Android with the Dart channels. ChannelBridge turns raw channel messages into decoded
 * method calls and encodes the answers given to their MethodResult into the reply. It also sends
 * outgoing calls under its channel name. The file also builds recents-screen task descriptions,
 * reports stylus handwriting availability through a DataFlow, and declares how a renderer is
 * attached and detached.
 */
package embedding

import android.app.ActivityManager
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager

import channels.CallHandler
import channels.JsonMethodCodec
import channels.MessageHandler
import channels.Messenger
import channels.MethodInvocation

import flow.DataFlow
import flow.FlowSink

import io.flutter.embedding.engine.renderer.FlutterRenderer

import systemchannel.MethodResult

// A named method channel on a messenger.
class ChannelBridge(
    private val messenger: Messenger,
    private val name: String,
    private val codec: JsonMethodCodec
) {
    fun setMethodCallHandler(handler: CallHandler?) {
        // A null handler clears the channel's message handler; otherwise each incoming message
        // gets its own MethodResult that encodes into that message's reply.
        messenger.setMessageHandler(name, handler?.let { callHandler ->
            MessageHandler { message, reply ->
                val result = object : MethodResult {
                    override fun success(result: Any?) = reply.reply(codec.encodeSuccess(result))

                    override fun error(
                        errorDetails: Any?,
                        errorCode: String?,
                        errorMessage: String?
                    ) = reply.reply(codec.encodeError(errorCode, errorMessage, errorDetails))

                    // A null reply, rather than an encoded one, marks the call as not handled.
                    override fun notImplemented() = reply.reply(null)
                }
                // A RuntimeException from decoding or from the handler becomes an error reply with
                // code "error", the exception's message as message and null details, so the Dart
                // caller still gets an answer.
                try {
                    callHandler.onMethodCall(codec.decodeCall(message), result)
                } catch (exception: RuntimeException) {
                    result.error(null, "error", exception.message)
                }
            }
        })
    }

    fun invokeMethod(method: String, arguments: Any?) {
        // Uses the send overload without a reply callback.
        messenger.send(name, codec.encodeCall(MethodInvocation(method, arguments)))
    }
}

object TaskDescriptionFactory {
    @JvmStatic
    fun create(color: Int, label: String): ActivityManager.TaskDescription {
        @Suppress("DEPRECATION")
        return ActivityManager.TaskDescription(label, 0, color)
    }
}

class ScribeHost(
    @JvmField val inputMethodManager: InputMethodManager,
    @JvmField val view: View
) : DataFlow {
    // Emits whether stylus handwriting is available; it can't be asked below API 34.
    override suspend fun collect(sink: FlowSink) {
        // The version check comes first, so on older devices isStylusHandwritingAvailable is never
        // read and false is emitted.
        sink.emit(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && inputMethodManager.isStylusHandwritingAvailable
        )
    }
}

interface RendererListener {
    fun attachRenderer(renderer: FlutterRenderer?)

    fun detachRenderer()
}

class RendererSlot {
    @JvmField
    var renderer: FlutterRenderer? = null
}
