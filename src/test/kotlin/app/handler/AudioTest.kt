/*
 * Exercises MultiHandler as a media backend: a WrappedPlayer that reports through an event
 * MultiHandler is wrapped by a backend MultiHandler whose secondary holds the MediaPlayer. Calls
 * on the backend drive the shadowed player. Once the main looper is idled, its prepared, seek and
 * completion callbacks come back as events on the audio/events channel. A separate test checks
 * that sound pools are created once per distinct attribute set.
 */
package app.handler

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Looper
import audio.AudioLogger
import audio.AudioSettings
import messaging.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource
import player.SoundPoolEntry
import player.WrappedPlayer
import source.PlayerSource

@RunWith(RobolectricTestRunner::class)
class AudioTest {

    private val engine = EngineStandIn()
    private val music = AudioSettings(AudioAttributes.USAGE_MEDIA, AudioAttributes.CONTENT_TYPE_MUSIC, false)
    private val player: WrappedPlayer
    private val backend: MultiHandler

    init {
        val events = MultiHandler(ChannelState(engine, codec, "audio/events"))
        // Listening opens the event stream first, so the player's events are delivered rather than
        // dropped.
        engine.call("audio/events", "listen", null)
        player = WrappedPlayer(WrappedPlayer.Plugin(RuntimeEnvironment.getApplication()), events, music)
        backend = MultiHandler(player)
    }

    // The device's part: the media behind each URL
    private fun load(url: String, duration: Int) {
        // Registers the media the shadow player returns for this URL; a duration of -1 is what
        // later makes getDuration null and isLiveStream true.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(duration, 0))
        backend.setSource(PlayerSource(url))
        backend.prepare()
        // Prepare completes on the main looper, so idling runs the prepared callback before
        // duration or events are read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun mediaPlayerBackendDrivesThePlayerAndSendsItsEvents() {
        val mediaPlayer = shadowOf(backend.secondary as MediaPlayer)
        load("https://example.com/a.mp3", 3000)
        assertEquals(3000, backend.getDuration())
        assertFalse(backend.isLiveStream())
        backend.seekTo(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1000, backend.getCurrentPosition())
        mediaPlayer.invokeCompletionListener()
        val events = listOf("audio.onPrepared", "audio.onSeekComplete", "audio.onComplete")
        // Each event arrives as a list whose first element is a map with an event key, in the
        // order prepare, seek, completion.
        assertEquals(events, engine.sentOn("audio/events").map { ((it as List<*>)[0] as Map<*, *>)["event"] })

        backend.setVolume(0.5f, 0.25f)
        backend.setLooping(true)
        assertEquals(0.5f to 0.25f, mediaPlayer.leftVolume to mediaPlayer.rightVolume)
        assertTrue((backend.secondary as MediaPlayer).isLooping)
        // Forces the shadow into STARTED so pause has a playing state to leave.
        mediaPlayer.state = State.STARTED
        backend.pause()
        assertEquals(State.PAUSED, mediaPlayer.state)
        backend.stop()
        assertEquals(State.STOPPED, mediaPlayer.state)

        val alarm = AudioSettings(AudioAttributes.USAGE_ALARM, AudioAttributes.CONTENT_TYPE_SONIFICATION, true)
        // The alarm settings' attributes are reapplied to the same player, and a wake lock exists
        // afterwards for settings whose third flag is true.
        backend.updateContext(alarm)
        assertEquals(alarm.buildAttributes(), mediaPlayer.audioAttributes)
        assertNotNull(ShadowPowerManager.getLatestWakeLock())

        // The same MediaPlayer is reused for the second source.
        load("https://example.com/live", -1)
        assertNull(backend.getDuration())
        assertTrue(backend.isLiveStream())
        backend.reset()
        assertEquals(State.IDLE, mediaPlayer.state)
        backend.release()
        assertEquals(State.END, mediaPlayer.state)
    }

    @Test
    fun startPlaysAtThePlayersRate() {
        // The device's part: a player that keeps its playback parameters
        val mediaPlayer = object : MediaPlayer() {
            var params = PlaybackParams()

            override fun getPlaybackParams() = params

            override fun setPlaybackParams(params: PlaybackParams) {
                this.params = params
            }
        }
        // Pointing secondary at this player makes start apply the player's rate, 1.5, as the
        // playback speed.
        backend.secondary = mediaPlayer
        player.rate = 1.5f
        backend.start()
        assertEquals(1.5f, mediaPlayer.params.speed)
    }

    @Test
    fun soundPoolsAreMadeOncePerAttributes() {
        val pools = MultiHandler(AudioLogger())
        pools.createSoundPool(music)
        // These settings equal music, so they reuse its pool; only the game settings add a second
        // entry, giving two pools and two creation logs.
        pools.createSoundPool(AudioSettings(AudioAttributes.USAGE_MEDIA, AudioAttributes.CONTENT_TYPE_MUSIC, false))
        pools.createSoundPool(AudioSettings(AudioAttributes.USAGE_GAME, AudioAttributes.CONTENT_TYPE_SONIFICATION, false))
        val entries = pools.secondary as Map<*, *>
        assertEquals(2, entries.size)
        assertEquals(2, ShadowLog.getLogsForTag("AudioLogger").count { it.msg.startsWith("Create SoundPool") })

        val entry = entries[music.buildAttributes()] as SoundPoolEntry
        val sample = entry.pool.load("/sdcard/a.wav", 1)
        // Marking the path loaded fires the pool's load callback, which records the sample id and
        // logs status 0.
        shadowOf(entry.pool).notifyPathLoaded("/sdcard/a.wav", true)
        assertEquals(setOf(sample), entry.loadedSamples)
        assertTrue(ShadowLog.getLogsForTag("AudioLogger").any { it.msg == "Loaded sample $sample with status 0" })
    }
}
