/*
 * Forwards MediaPlayer callbacks to a WrappedPlayer, which sends them on as events, and tracks
 * which SoundPool samples loaded.
 */
package player

import android.media.MediaPlayer
import android.media.SoundPool
import app.handler.MultiHandler
import audio.AudioLogger

class PreparedListener(val player: WrappedPlayer) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) = player.onPrepared()
}

class CompletionListener(val player: WrappedPlayer) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) = player.onCompletion()
}

class SeekCompleteListener(val player: WrappedPlayer) : MediaPlayer.OnSeekCompleteListener {
    override fun onSeekComplete(mp: MediaPlayer) = player.onSeekComplete()
}

class ErrorListener(val player: WrappedPlayer) : MediaPlayer.OnErrorListener {
    /**
     * The result comes from WrappedPlayer.onError, which returns true, telling MediaPlayer the
     * error was handled so it does not also call the completion listener.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int) = player.onError(what, extra)
}

class BufferingListener(val player: WrappedPlayer) : MediaPlayer.OnBufferingUpdateListener {
    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) = player.onBuffering(percent)
}

class SoundPoolEntry(val pool: SoundPool) {
    /**
     * Ids of samples whose load reported success.
     */
    val loadedSamples = HashSet<Int>()
}

// Logs a loaded sample through the manager's (kind 15) AudioLogger and records it in entry
class LoadCompleteListener(val manager: MultiHandler, val entry: SoundPoolEntry) : SoundPool.OnLoadCompleteListener {
    override fun onLoadComplete(pool: SoundPool, sampleId: Int, status: Int) {
        (manager.primary as AudioLogger).log("Loaded sample $sampleId with status $status")
        // Status 0 means the load succeeded; other statuses are logged but not recorded.
        if (status == 0) {
            entry.loadedSamples.add(sampleId)
        }
    }
}
