package player

import android.content.Context
import app.handler.MultiHandler
import audio.AudioSettings

// A player as the caller sees it; its events go out through events, a kind 10 MultiHandler
class WrappedPlayer(val plugin: Plugin, val events: MultiHandler, var audioContext: AudioSettings) {

    // Holds the application context
    class Plugin(val context: Context)

    var rate = 1.0f

    fun onPrepared() {
        events.sendEvent("audio.onPrepared", hashMapOf("value" to true))
    }

    fun onCompletion() {
        events.sendEvent("audio.onComplete", HashMap())
    }

    fun onSeekComplete() {
        events.sendEvent("audio.onSeekComplete", HashMap())
    }

    fun onError(what: Int, extra: Int): Boolean {
        events.sendEvent("audio.onError", hashMapOf("what" to what, "extra" to extra))
        return true
    }

    fun onBuffering(percent: Int) {
        events.sendEvent("audio.onBuffering", hashMapOf("value" to percent))
    }
}
