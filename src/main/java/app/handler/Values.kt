package app.handler

import android.media.ImageReader
import android.view.Surface
import channels.CallResult

class ValueHolder(var value: Any?) {

    // Answers the held CallResult with this error
    fun onFinish(code: String, message: String) {
        (value as CallResult).error(code, message, null)
    }
}

class CancelledRequestException : RuntimeException()

class SurfaceResult(val code: Int, val surface: Surface)

// Implemented by the library's caller
interface CompletionValue

class ImageReaderState(val reader: ImageReader) {

    val lock = Any()

    var acquiredCount = 0
}
