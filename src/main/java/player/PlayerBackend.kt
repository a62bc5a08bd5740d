/*
 * Declares the operations a playback engine offers a player, from setting the source and preparing
 * through playback control to release.
 */
package player

import audio.AudioSettings
import source.PlayerSource

interface PlayerBackend {
    fun getDuration(): Int?

    fun getCurrentPosition(): Int?

    fun isLiveStream(): Boolean

    fun start()

    fun pause()

    fun stop()

    fun release()

    fun prepare()

    fun setVolume(left: Float, right: Float)

    fun setRate(rate: Float)

    fun setLooping(looping: Boolean)

    fun updateContext(audioContext: AudioSettings)

    fun setSource(source: PlayerSource)

    fun seekTo(position: Int)

    fun reset()
}
