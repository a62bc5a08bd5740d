/*
 * Declares the small interfaces that channels use: senders and handlers of raw ByteBuffer
 * messages, value codecs, and the method-call and message callbacks. Answers go through separate
 * reply or result objects rather than return values.
 */
package channels

import messaging.EngineReply
import java.nio.ByteBuffer

interface Messenger {
    fun send(channel: String, message: ByteBuffer?)
}

interface BinaryHandler {
    fun onMessage(message: ByteBuffer, reply: EngineReply)
}

interface MessageCodec {
    fun encode(value: Any?): ByteBuffer?

    fun decode(message: ByteBuffer?): Any?
}

interface CallHandler {
    fun onMethodCall(call: CallRequest, result: CallResult)
}

interface CallResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}

// Implemented by the library's caller
interface MessageHandler {
    fun onMessage(message: Any?, reply: MessageReply)
}

interface MessageReply {
    fun reply(value: Any?)
}

interface EventStreamHandler {
    fun onListen(sink: EventSinkImpl)

    fun onCancel()
}
