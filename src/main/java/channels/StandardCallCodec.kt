/*
 * Turns values to and from a compact binary form: encode writes one tagged value through a
 * DataOutputStream, and decode reads one tagged value back from a copy of the buffer, recursing
 * into lists and maps. The whole message must hold exactly one value; leftover bytes or an unknown
 * tag throw.
 */
package channels

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

// Binary values: a type byte (0 null, 1 true, 2 false, 3 Int, 4 Long, 5 Double, 6 String,
// 7 ByteArray, 8 List, 9 Map), then the value; sizes are 4-byte counts, all big-endian.
class StandardCallCodec : CallCodec {

    companion object {
        /**
         * Shared instance; the codec keeps no state between calls.
         */
        @JvmField
        val INSTANCE = StandardCallCodec()
    }

    override fun encode(value: Any?): ByteBuffer? {
        // A null value becomes a null message, not the one-byte null tag, and decode maps a null
        // message back to null.
        if (value == null) {
            return null
        }
        val bytes = ByteArrayOutputStream()
        write(DataOutputStream(bytes), value)
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    // A message that does not decode throws a RuntimeException
    override fun decode(message: ByteBuffer?): Any? {
        if (message == null) {
            return null
        }
        // Reading works on a duplicate so the caller's buffer position stays where it was.
        val buffer = message.duplicate()
        val value = read(buffer)
        // Bytes left after one value mean the message was not a single value.
        if (buffer.hasRemaining()) {
            throw IllegalArgumentException("Message corrupted")
        }
        return value
    }

    private fun write(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.writeByte(0)
            // true and false are matched before the numeric branches, so a Boolean never reaches
            // them.
            true -> out.writeByte(1)
            false -> out.writeByte(2)
            is Int -> {
                out.writeByte(3)
                out.writeInt(value)
            }
            is Long -> {
                out.writeByte(4)
                out.writeLong(value)
            }
            is Double -> {
                out.writeByte(5)
                out.writeDouble(value)
            }
            is String -> {
                out.writeByte(6)
                // Strings are stored as UTF-8 bytes after a byte count, so "é" is written as tag
                // 6, count 2, then two bytes.
                writeBytes(out, value.toByteArray(Charsets.UTF_8))
            }
            is ByteArray -> {
                out.writeByte(7)
                writeBytes(out, value)
            }
            is List<*> -> {
                out.writeByte(8)
                // The size comes first so read knows how many elements follow; nested values go
                // through write again.
                out.writeInt(value.size)
                value.forEach { write(out, it) }
            }
            is Map<*, *> -> {
                out.writeByte(9)
                out.writeInt(value.size)
                // Each entry is written key first, then value, the order read expects.
                value.forEach { (key, item) ->
                    write(out, key)
                    write(out, item)
                }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    private fun writeBytes(out: DataOutputStream, bytes: ByteArray) {
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    private fun read(buffer: ByteBuffer): Any? =
        when (val type = buffer.get().toInt()) {
            0 -> null
            1 -> true
            2 -> false
            3 -> buffer.getInt()
            4 -> buffer.getLong()
            5 -> buffer.getDouble()
            6 -> String(readBytes(buffer), Charsets.UTF_8)
            7 -> readBytes(buffer)
            // Lists always decode as ArrayList and maps as HashMap, whatever type was encoded.
            8 -> ArrayList<Any?>().apply { repeat(buffer.getInt()) { add(read(buffer)) } }
            // The key is read before the value because Kotlin evaluates arguments left to right,
            // matching write.
            9 -> HashMap<Any?, Any?>().apply { repeat(buffer.getInt()) { put(read(buffer), read(buffer)) } }
            else -> throw IllegalArgumentException("Message corrupted: type $type")
        }

    private fun readBytes(buffer: ByteBuffer): ByteArray {
        val bytes = ByteArray(buffer.getInt())
        buffer.get(bytes)
        return bytes
    }
}
