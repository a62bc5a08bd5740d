/*
 * Encodes values as JSON text with org.json and parses them back, turning the JSON null into
 * Kotlin null and parse errors into IllegalArgumentException.
 */
package channels

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.nio.ByteBuffer

// Values as UTF-8 JSON text; objects and arrays decode as JSONObject and JSONArray
class TextCallCodec : CallCodec {

    companion object {
        @JvmField
        val INSTANCE = TextCallCodec()
    }

    override fun encode(value: Any?): ByteBuffer? {
        if (value == null) {
            return null
        }
        val json = JSONObject.wrap(value)
        // JSONObject.wrap leaves a String as it is, so it is quoted here to form a JSON string
        // literal, hi becoming "hi" with its quotes.
        val text = if (json is String) JSONObject.quote(json) else json.toString()
        return ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8))
    }

    override fun decode(message: ByteBuffer?): Any? {
        if (message == null) {
            return null
        }
        try {
            // Decodes a duplicate so the caller's buffer keeps its position.
            val value = JSONTokener(Charsets.UTF_8.decode(message.duplicate()).toString()).nextValue()
            return if (value == JSONObject.NULL) null else value
        } catch (e: JSONException) {
            throw IllegalArgumentException("Invalid JSON", e)
        }
    }
}
