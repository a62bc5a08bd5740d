/*
 * Holds playback settings that build AudioAttributes from usage and content type, and writes debug
 * messages to the Android log.
 */
package audio

import android.media.AudioAttributes
import android.util.Log

class AudioSettings(val usage: Int, val contentType: Int, val stayAwake: Boolean) {

    fun buildAttributes(): AudioAttributes =
        AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build()
}

class AudioLogger {
    fun log(message: String) {
        Log.d("AudioLogger", message)
    }
}
