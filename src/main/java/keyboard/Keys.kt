/*
 * Handles key input: KeyResponder implementations take a KeyEvent and report through a
 * PendingCallback whether it was handled, and CharacterCombiner turns key-map code points into
 * characters, merging a dead key's accent into the next one.
 */
package keyboard

import android.view.KeyCharacterMap
import android.view.KeyEvent
import events.PendingCallback

interface KeyResponder {
    fun handleEvent(event: KeyEvent, callback: PendingCallback)
}

// Holds a dead key's accent and combines it with the code point that follows
class CharacterCombiner {

    private var pendingAccent = 0

    fun combine(codePoint: Int): Char? {
        // A code point of 0 yields null and leaves any pending accent in place.
        if (codePoint == 0) {
            return null
        }
        var character = codePoint
        // An accent keeps only its masked base, which is returned now and stored for the next
        // call.
        if (codePoint and KeyCharacterMap.COMBINING_ACCENT != 0) {
            character = codePoint and KeyCharacterMap.COMBINING_ACCENT_MASK
            pendingAccent = character
        } else if (pendingAccent != 0) {
            val combined = KeyCharacterMap.getDeadChar(pendingAccent, codePoint)
            // If the pair has no combined form, the plain code point is returned and the accent is
            // still dropped.
            if (combined > 0) {
                character = combined
            }
            pendingAccent = 0
        }
        return character.toChar()
    }
}

// Keeps the pressed keys, physical scan code to logical key code
class EmbedderResponder : KeyResponder {

    val pressedKeys = HashMap<Long, Long>()

    override fun handleEvent(event: KeyEvent, callback: PendingCallback) {
        when (event.action) {
            KeyEvent.ACTION_DOWN -> pressedKeys[event.scanCode.toLong()] = event.keyCode.toLong()
            KeyEvent.ACTION_UP -> pressedKeys.remove(event.scanCode.toLong())
        }
        // Always reports the event as unhandled.
        callback.onHandled(false)
    }
}
