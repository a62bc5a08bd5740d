/*
 * Turns CallResult answers into encoded replies on the engine.
 */
package platform

import app.handler.MultiHandler
import channels.CallChannel
import channels.CallResult
import messaging.EngineReply

// Answers a call through reply, encoded with the owner's channel codec
class ResultAdapter(val kind: Int, val owner: MultiHandler, val reply: EngineReply) : CallResult {

    /**
     * Looked up on each call from owner.secondary, which must hold a CallChannel.
     */
    private val channel: CallChannel
        get() = owner.secondary as CallChannel

    override fun success(result: Any?) {
        reply.reply(channel.codec.encodeSuccess(result))
    }

    override fun error(code: String, message: String?, details: Any?) {
        reply.reply(channel.codec.encodeError(code, message, details))
    }

    /**
     * A null reply is what CallChannel.invokeMethod reads as notImplemented.
     */
    override fun notImplemented() {
        reply.reply(null)
    }
}
