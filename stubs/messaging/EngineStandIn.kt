// Stand-in for the engine, a host program that is not here, that carries channel messages between
// this library and its other side. What the library sends is kept in `sent`, and answered where
// the other side has put an answer for the channel in `answers`. The other side sends to the
// handlers that the library registered with sendFromOtherSide.
package messaging

import channels.BinaryHandler
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

class EngineStandIn : EngineMessenger {

    private val handlers = HashMap<String, BinaryHandler>()

    val answers = HashMap<String, (ByteBuffer?) -> ByteBuffer?>()

    val sent = CopyOnWriteArrayList<Pair<String, ByteBuffer?>>()

    override fun send(channel: String, message: ByteBuffer?) {
        send(channel, message, null)
    }

    override fun send(channel: String, message: ByteBuffer?, callback: EngineReply?) {
        sent.add(channel to message)
        callback?.reply(answers[channel]?.invoke(message))
    }

    override fun setMessageHandler(channel: String, handler: BinaryHandler?) {
        if (handler == null) {
            handlers.remove(channel)
        } else {
            handlers[channel] = handler
        }
    }

    // With no handler on the channel, the answer is null
    fun sendFromOtherSide(channel: String, message: ByteBuffer, reply: EngineReply) {
        val handler = handlers[channel]
        if (handler == null) {
            reply.reply(null)
        } else {
            handler.onMessage(message, reply)
        }
    }
}
