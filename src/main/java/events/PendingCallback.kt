/*
 * Records a key event's handled flag and marks it no longer pending.
 */
package events

class PendingCallback {

    var pending = true

    var value: Any? = null

    fun onHandled(handled: Boolean) {
        pending = false
        value = handled
    }
}
