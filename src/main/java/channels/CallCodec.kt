/*
 * Builds method-call messages on top of a value codec: calls, successes and errors become plain
 * lists passed to encode, and decoding unwraps those lists back into a CallRequest or into calls
 * on a CallResult. Any message whose shape does not match throws IllegalArgumentException.
 */
package channels

import org.json.JSONArray
import java.nio.ByteBuffer

// The envelopes are lists in the codec's own encoding: a call is [method, arguments], a success
// [result] and an error [code, message, details].
interface CallCodec : MessageCodec {

    fun encodeCall(call: CallRequest): ByteBuffer? = encode(listOf(call.method, call.arguments))

    /**
     * Needs exactly two parts with a String first; for example ["ping", null] gives
     * CallRequest("ping", null), while ["ping"] throws.
     */
    fun decodeCall(message: ByteBuffer): CallRequest {
        val parts = envelope(message)
        val method = parts.getOrNull(0)
        if (parts.size != 2 || method !is String) {
            throw IllegalArgumentException("Method call corrupted")
        }
        return CallRequest(method, parts[1])
    }

    fun encodeSuccess(result: Any?): ByteBuffer? = encode(listOf(result))

    fun encodeError(code: String?, message: String?, details: Any?): ByteBuffer? = encode(listOf(code, message, details))

    // The stack trace travels as the error's details
    fun encodeFailure(message: String?, stacktrace: String?): ByteBuffer? = encodeError("error", message, stacktrace)

    /**
     * One part is a success and three parts with a String code are an error, so [42] calls
     * result.success(42).
     */
    fun decodeEnvelope(envelope: ByteBuffer, result: CallResult) {
        val parts = envelope(envelope)
        when {
            parts.size == 1 -> result.success(parts[0])
            parts.size == 3 && parts[0] is String -> result.error(parts[0] as String, parts[1] as String?, parts[2])
            else -> throw IllegalArgumentException("Envelope corrupted")
        }
    }

    /**
     * Accepts a List from the binary codec or a JSONArray from the JSON codec, turning JSON nulls
     * into Kotlin nulls so both codecs look the same here.
     */
    private fun envelope(message: ByteBuffer): List<*> =
        when (val value = decode(message)) {
            is List<*> -> value
            is JSONArray -> List(value.length()) { if (value.isNull(it)) null else value.get(it) }
            else -> throw IllegalArgumentException("Envelope corrupted")
        }
}
