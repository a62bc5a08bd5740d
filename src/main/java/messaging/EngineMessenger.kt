package messaging

import channels.BinaryHandler
import channels.Messenger
import java.nio.ByteBuffer

fun interface EngineReply {
    fun reply(message: ByteBuffer?)
}

// The engine that carries channel messages between this library and the other side
interface EngineMessenger : Messenger {
    fun send(channel: String, message: ByteBuffer?, callback: EngineReply?)

    fun setMessageHandler(channel: String, handler: BinaryHandler?)
}
