package channels

import app.handler.ChannelState
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

// owner is an event channel's request handler: second holds its active sink, third the channel
class EventSinkImpl(val owner: ChannelState) {

    val ended = AtomicBoolean(false)

    fun success(event: Any?) {
        if (!ended.get() && (owner.second as AtomicReference<*>).get() === this) {
            val channel = owner.third as ChannelState
            (channel.first as Messenger).send(channel.third as String, (channel.second as CallCodec).encodeSuccess(event))
        }
    }
}
