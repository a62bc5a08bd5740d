package app.handler

import channels.MessageReply
import events.PendingCallback
import org.json.JSONObject

// Kind 16 reads the "handled" flag of the key channel's answer and passes it to target, a
// MessageReply; kind 13 hands the flag to target, a PendingCallback.
class ChainedCallback(val kind: Int, val target: Any) : MessageReply {

    override fun reply(value: Any?) {
        when (kind) {
            16 -> {
                val handled = when (value) {
                    is JSONObject -> value.optBoolean("handled")
                    is Map<*, *> -> value["handled"] == true
                    else -> false
                }
                (target as MessageReply).reply(handled)
            }
            else -> (target as PendingCallback).onHandled(value as Boolean)
        }
    }
}
