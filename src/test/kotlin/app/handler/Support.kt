package app.handler

import channels.CallCodec
import channels.CallRequest
import channels.CallResult
import channels.StandardCallCodec
import messaging.EngineStandIn
import java.nio.ByteBuffer

val codec = StandardCallCodec.INSTANCE

// Sends a call from the other side and gives the library's answer, decoded: [result],
// [code, message, details], or null when it is not implemented
fun EngineStandIn.call(channel: String, method: String, arguments: Any?, with: CallCodec = codec): Any? {
    var answer: ByteBuffer? = null
    sendFromOtherSide(channel, with.encodeCall(CallRequest(method, arguments))!!) { answer = it }
    return with.decode(answer)
}

// What the library sent on channel, decoded
fun EngineStandIn.sentOn(channel: String): List<Any?> = sent.filter { it.first == channel }.map { codec.decode(it.second) }

// Keeps what a CallResult receives, shaped as the answers of call()
class Answers : CallResult {
    val list = ArrayList<Any?>()

    override fun success(result: Any?) {
        list.add(listOf(result))
    }

    override fun error(code: String, message: String?, details: Any?) {
        list.add(listOf(code, message, details))
    }

    override fun notImplemented() {
        list.add(null)
    }
}
