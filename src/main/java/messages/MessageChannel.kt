/*
 * Sends values over a named engine channel, encoding with codec and decoding any answer before
 * handing it to the callback; setHandler registers a kind 27 MultiHandler for incoming messages,
 * or removes it with null.
 */
package messages

import app.handler.MultiHandler
import channels.MessageCodec
import channels.MessageHandler
import channels.MessageReply
import messaging.EngineMessenger
import messaging.EngineReply

class MessageChannel(val messenger: EngineMessenger, val name: String, val codec: MessageCodec) {

    fun setHandler(handler: MessageHandler?) {
        messenger.setMessageHandler(name, if (handler == null) null else MultiHandler(27, handler, this))
    }

    fun send(message: Any?, callback: MessageReply?) {
        val reply = if (callback == null) null else EngineReply { answer -> callback.reply(codec.decode(answer)) }
        messenger.send(name, codec.encode(message), reply)
    }
}
