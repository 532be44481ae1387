/*
 * Defines the contract for messages between native code and Dart. A Messenger sends byte buffers
 * on named channels and routes incoming ones to a MessageHandler, optionally on a MessageQueue.
 * Method calls travel through JsonMethodCodec, which turns a MethodInvocation into a JSON object
 * and results into JSON arrays. A CallHandler receives each decoded call together with a
 * MethodResult to answer it, and MethodCodecs offers one shared codec.
 */
package channels

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

import org.json.JSONArray
import org.json.JSONObject

import queues.MessageQueue
import systemchannel.MethodResult

fun interface ReplyCallback {
    fun reply(reply: ByteBuffer?)
}

fun interface MessageHandler {
    fun onMessage(message: ByteBuffer?, reply: ReplyCallback)
}

class QueueOptions

interface Messenger {
    fun send(channel: String, message: ByteBuffer?)

    fun send(channel: String, message: ByteBuffer?, reply: ReplyCallback?)

    fun setMessageHandler(channel: String, handler: MessageHandler?)

    fun setMessageHandler(channel: String, handler: MessageHandler?, queue: MessageQueue?)

    fun makeBackgroundTaskQueue(options: QueueOptions): MessageQueue
}

fun interface CallHandler {
    fun onMethodCall(call: MethodInvocation, result: MethodResult)
}

class MethodInvocation(@JvmField val method: String, @JvmField val arguments: Any?)

// Method calls as UTF-8 JSON: a call is {"method": m, "args": a}, a success reply [result] and an
// error reply [code, message, details]. Arguments stay org.json values, JSON null becomes null;
// map keys are written as strings.
class JsonMethodCodec {
    fun encodeCall(call: MethodInvocation): ByteBuffer =
        encode(JSONObject().put("method", call.method).put("args", wrap(call.arguments)))

    fun decodeCall(message: ByteBuffer?): MethodInvocation {
        // duplicate() gives the decoder its own position, so the caller's buffer stays unread; a
        // null message fails here with a NullPointerException.
        val json = JSONObject(StandardCharsets.UTF_8.decode(message!!.duplicate()).toString())
        // A missing "args" key gives null through opt, so it ends up the same as an explicit JSON
        // null.
        val args = json.opt("args")
        return MethodInvocation(
            json.getString("method"), if (args == JSONObject.NULL) null else args
        )
    }

    fun encodeSuccess(result: Any?): ByteBuffer = encode(JSONArray().put(wrap(result)))

    fun encodeError(code: String?, message: String?, details: Any?): ByteBuffer =
        encode(JSONArray().put(code).put(message).put(wrap(details)))

    /**
     * Maps are rebuilt key by key, so a non-String key becomes its toString(), e.g. {1: true} is
     * written as {"1": true}; nested maps recurse here, while lists and other values go to
     * JSONObject.wrap.
     */
    private fun wrap(value: Any?): Any? = if (value is Map<*, *>) {
        JSONObject().apply { value.forEach { (key, item) -> put(key.toString(), wrap(item)) } }
    } else {
        JSONObject.wrap(value)
    }

    private fun encode(json: Any): ByteBuffer =
        ByteBuffer.wrap(json.toString().toByteArray(StandardCharsets.UTF_8))
}

object MethodCodecs {
    @JvmField
    val json = JsonMethodCodec()
}
