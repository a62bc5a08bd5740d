package consumer

// Implemented by the library's caller
fun interface ValueConsumer {
    fun accept(value: Any?)
}
