package example

import app.handler.MultiHandler
import channels.CallChannel
import channels.CallRequest
import channels.StandardCallCodec
import messaging.EngineStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The README's example. Robolectric is the Android host; the test plays the library's caller, who
// binds a printing channel, and the engine's other side, which asks for the printing capabilities.
@RunWith(RobolectricTestRunner::class)
class PrintingInfoExample {

    @Test
    fun printPrintingInfo() {
        val codec = StandardCallCodec.INSTANCE
        val engine = EngineStandIn()
        val channel = CallChannel(engine, "printing", codec, null)
        channel.setHandler(MultiHandler(9, RuntimeEnvironment.getApplication(), channel))
        engine.sendFromOtherSide("printing", codec.encodeCall(CallRequest("printingInfo", null))!!) { answer ->
            println("printingInfo answered " + codec.decode(answer))
        }
    }
}
