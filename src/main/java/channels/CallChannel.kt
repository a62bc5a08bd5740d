package channels

import app.handler.MultiHandler
import messaging.EngineMessenger
import messaging.EngineReply

class CallChannel(val messenger: EngineMessenger, val name: String, val codec: CallCodec, taskQueue: Any?) {

    // Kind 28 sends each incoming message to MultiHandler's method-call branch
    fun setHandler(handler: CallHandler?) {
        messenger.setMessageHandler(name, if (handler == null) null else MultiHandler(28, handler, this))
    }

    // A null answer means that the other side does not implement the method
    fun invokeMethod(method: String, arguments: Any?, callback: CallResult?) {
        val reply = if (callback == null) null else EngineReply { envelope ->
            if (envelope == null) callback.notImplemented() else codec.decodeEnvelope(envelope, callback)
        }
        messenger.send(name, codec.encodeCall(CallRequest(method, arguments)), reply)
    }
}
