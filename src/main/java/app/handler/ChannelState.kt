package app.handler

import channels.BinaryHandler
import channels.CallCodec
import channels.EventSinkImpl
import channels.EventStreamHandler
import messaging.EngineMessenger
import messaging.EngineReply
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference

// A triple whose parts depend on its role. An event channel: first = messenger, second = codec,
// third = channel name. Its request handler: first = EventStreamHandler, second = the active
// sink's AtomicReference, third = the event channel. Settings queue owner: first = the queue of
// SettingsConfig. Keyboard state: first = Array<KeyResponder>.
class ChannelState(val first: Any?, val second: Any?, val third: Any?) : BinaryHandler {

    fun setHandler(handler: EventStreamHandler?) {
        val requests = if (handler == null) null else ChannelState(handler, AtomicReference<EventSinkImpl?>(), this)
        (first as EngineMessenger).setMessageHandler(third as String, requests)
    }

    override fun onMessage(message: ByteBuffer, reply: EngineReply) {
        val handler = first as EventStreamHandler
        @Suppress("UNCHECKED_CAST")
        val activeSink = second as AtomicReference<EventSinkImpl?>
        val codec = (third as ChannelState).second as CallCodec
        when (codec.decodeCall(message).method) {
            "listen" -> {
                val sink = EventSinkImpl(this)
                activeSink.set(sink)
                handler.onListen(sink)
                reply.reply(codec.encodeSuccess(null))
            }
            "cancel" -> if (activeSink.getAndSet(null) == null) {
                reply.reply(codec.encodeError("error", "No active stream to cancel", null))
            } else {
                handler.onCancel()
                reply.reply(codec.encodeSuccess(null))
            }
            else -> reply.reply(null)
        }
    }
}
