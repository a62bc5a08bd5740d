/*
 * Carries a URL and sets it as a MediaPlayer's data source.
 */
package source

import android.media.MediaPlayer

class PlayerSource(val url: String) {
    fun applyTo(player: MediaPlayer) {
        player.setDataSource(url)
    }
}
