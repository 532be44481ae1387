/*
 * Connects the engine's Dart side to native channel handlers. Outgoing messages go straight to the
 * dartSide function. Incoming ones are looked up by channel in a concurrent map and run either on
 * the engine's calling thread or on the handler's MessageQueue. DartExecutorHost exposes the
 * dispatcher and implements Messenger by delegating to a PlatformHandler built over it.
 */
package dart

import app.platform.PlatformHandler

import channels.MessageHandler
import channels.Messenger
import channels.QueueOptions
import channels.ReplyCallback

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

import queues.MessageQueue

// Routes messages between the Dart side (a function the engine gives) and the channel handlers.
class DartMessageDispatcher(
    private val dartSide: (String, ByteBuffer?, ReplyCallback?) -> Unit
) {
    private val handlers = ConcurrentHashMap<String, Pair<MessageHandler, MessageQueue?>>()

    fun setMessageHandler(channel: String, handler: MessageHandler?, queue: MessageQueue?) {
        // A null handler unregisters the channel, so later messages on it get a null reply.
        if (handler == null) handlers.remove(channel) else handlers[channel] = Pair(handler, queue)
    }

    fun send(channel: String, message: ByteBuffer?, reply: ReplyCallback?) {
        dartSide(channel, message, reply)
    }

    fun makeBackgroundTaskQueue(options: QueueOptions): MessageQueue = MessageQueue()

    // Called by the engine with a message from Dart; with no handler the reply is null.
    fun handleMessageFromDart(channel: String, message: ByteBuffer?, reply: ReplyCallback) {
        val (handler, queue) = handlers[channel] ?: return reply.reply(null)
        if (queue == null) {
            handler.onMessage(message, reply)
        } else {
            // With a queue, the handler and its reply run later on the queue's thread, and this
            // call returns at once.
            queue.execute { handler.onMessage(message, reply) }
        }
    }
}

class DartExecutorHost(@JvmField val dispatcher: DartMessageDispatcher) :
    Messenger by PlatformHandler(dispatcher, 0)
