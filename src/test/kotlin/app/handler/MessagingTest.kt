/*
 * Covers messaging through the engine: method calls with success, error and not-implemented
 * replies, plain messages, event streams with listen and cancel, a settings send that drains its
 * queue, key events, keyboard state and finishing a pending callback with an error. Each test
 * binds a channel and drives it with engine.call or sendFromOtherSide. It then reads the replies,
 * or what was sent on the channel.
 */
package app.handler

import android.view.KeyCharacterMap
import android.view.KeyEvent
import channels.CallChannel
import channels.CallHandler
import channels.CallRequest
import channels.CallResult
import channels.MessageHandler
import channels.MessageReply
import events.PendingCallback
import keyboard.EmbedderResponder
import keyboard.KeyResponder
import messages.MessageChannel
import messaging.EngineStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.SettingsConfig
import support.Wrapper
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue

@RunWith(RobolectricTestRunner::class)
class MessagingTest {

    private val engine = EngineStandIn()

    @Test
    fun methodCallsReachTheHandlerAndAnswerBack() {
        val channel = CallChannel(engine, "calls", codec, null)
        channel.setHandler(object : CallHandler {
            // A handler exception becomes an error reply whose details hold the stack trace text;
            // unknown methods answer not-implemented.
            override fun onMethodCall(call: CallRequest, result: CallResult) = when (call.method) {
                "add" -> result.success(call.argument<Int>("a") + call.argument<Int>("b"))
                "fail" -> throw IllegalStateException("broken")
                else -> result.notImplemented()
            }
        })
        // A success reply comes back as a list holding the value alone; an error reply holds code,
        // message and details.
        assertEquals(listOf(5), engine.call("calls", "add", mapOf("a" to 2, "b" to 3)))
        val failure = engine.call("calls", "fail", null) as List<*>
        assertEquals(listOf("error", "broken"), failure.take(2))
        assertTrue((failure[2] as String).contains("IllegalStateException: broken"))
        assertNull(engine.call("calls", "other", null))
        assertThrows(IllegalArgumentException::class.java) {
            // An undecodable method call throws to the sender, whereas a plain message gets a null
            // reply.
            engine.sendFromOtherSide("calls", ByteBuffer.wrap(byteArrayOf(42))) {}
        }

        // The answer decodes the outgoing call and replies with pong plus its argument, so
        // invokeMethod gets pong 7.
        engine.answers["calls"] = { codec.encodeSuccess("pong " + codec.decodeCall(it!!).arguments) }
        val answers = Answers()
        channel.invokeMethod("ping", 7, answers)
        assertEquals(listOf(listOf("pong 7")), answers.list)
    }

    @Test
    fun messagesReachTheHandlerAndUndecodableOnesAnswerNull() {
        MessageChannel(engine, "messages", codec).setHandler(object : MessageHandler {
            override fun onMessage(message: Any?, reply: MessageReply) = reply.reply("echo $message")
        })
        val answers = ArrayList<Any?>()
        engine.sendFromOtherSide("messages", codec.encode("hi")!!) { answers.add(codec.decode(it)) }
        // Bytes the codec cannot decode never reach the handler; the reply is null.
        engine.sendFromOtherSide("messages", ByteBuffer.wrap(byteArrayOf(42))) { answers.add(it) }
        assertEquals(listOf("echo hi", null), answers)
    }

    @Test
    fun eventStreamSendsWhileListenedTo() {
        val events = MultiHandler(ChannelState(engine, codec, "events"))
        assertEquals(listOf(null), engine.call("events", "listen", null))
        // The event key passed in is replaced by tick, so the sent map is event tick and n 1.
        events.sendEvent("tick", hashMapOf("event" to "overridden", "n" to 1))
        events.sendError("E1", "bad", null)
        assertEquals(listOf(null), engine.call("events", "cancel", null))
        // After cancel, sends are dropped, and a second cancel answers an error because nothing is
        // listening.
        events.sendEvent("dropped", HashMap())
        assertEquals("error", (engine.call("events", "cancel", null) as List<*>)[0])
        engine.call("events", "listen", null)
        // End of stream sends null and later events are dropped, leaving exactly the three
        // expected entries.
        events.endOfStream()
        events.sendEvent("late", HashMap())
        val expected = listOf(listOf(mapOf("event" to "tick", "n" to 1)), listOf("E1", "bad", null), null)
        assertEquals(expected, engine.sentOn("events"))
    }

    @Test
    fun answeredSettingsLeaveTheQueue() {
        val config = SettingsConfig(1)
        val queue = ConcurrentLinkedQueue(listOf(config))
        // Answering this send removes the given config from the queue, leaving it empty.
        MessageChannel(engine, "settings", codec).send(mapOf("textScaleFactor" to 1.0), MultiHandler(24, config, ChannelState(queue, null, null)))
        assertTrue(queue.isEmpty())
    }

    @Test
    fun keyEventsGoToTheKeyChannel() {
        val keys = MultiHandler(Wrapper(0, MessageChannel(engine, "keyevent", codec)))
        // The engine answers handled true, so the callback completes with true and stops pending.
        engine.answers["keyevent"] = { codec.encode(mapOf("handled" to true)) }
        val handled = PendingCallback()
        keys.handleEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A), handled)
        assertEquals(true, handled.value)
        assertFalse(handled.pending)

        // With no answer the event counts as unhandled; ACTION_MULTIPLE also yields false and is
        // never sent, as the four sent types show.
        engine.answers.clear()
        val unanswered = PendingCallback()
        keys.handleEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A), unanswered)
        assertEquals(false, unanswered.value)
        val other = PendingCallback()
        keys.handleEvent(KeyEvent(KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A), other)
        assertEquals(false, other.value)

        val acute = object : KeyEvent(ACTION_DOWN, KEYCODE_APOSTROPHE) {
            override fun getUnicodeChar() = KeyCharacterMap.COMBINING_ACCENT or 0xB4
        }
        // The accent key is sent as its own character, then combined with the next key, so E is
        // reported as é.
        keys.handleEvent(acute, PendingCallback())
        keys.handleEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E), PendingCallback())
        val sent = engine.sentOn("keyevent").map { it as Map<*, *> }
        assertEquals(listOf("keydown", "keyup", "keydown", "keydown"), sent.map { it["type"] })
        assertEquals(KeyEvent.KEYCODE_A, sent[0]["keyCode"])
        assertEquals(listOf("a", "a", "´", "é"), sent.map { it["character"] })
    }

    @Test
    fun keyboardStateAnswersThePressedKeys() {
        // An empty holder answers an empty map; with an embedder responder, each pressed key maps
        // its scan code, here 30, to its key code.
        val holder = ValueHolder(null)
        CallChannel(engine, "keyboard", codec, null).setHandler(MultiHandler(holder))
        assertEquals(listOf(emptyMap<Any, Any>()), engine.call("keyboard", "getKeyboardState", null))

        val responder = EmbedderResponder()
        holder.value = ChannelState(arrayOf<KeyResponder>(responder), null, null)
        responder.handleEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 0, 30), PendingCallback())
        assertEquals(listOf(mapOf(30L to KeyEvent.KEYCODE_A.toLong())), engine.call("keyboard", "getKeyboardState", null))
        responder.handleEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, 0, 0, 30), PendingCallback())
        assertEquals(listOf(emptyMap<Any, Any>()), engine.call("keyboard", "getKeyboardState", null))
        assertNull(engine.call("keyboard", "other", null))
    }

    @Test
    fun finishWithErrorClearsTheCallbackAndAnswersTheError() {
        val callback = PendingCallback()
        val answers = Answers()
        // Answers the held result with code, message and null details, and clears the pending
        // callback to null.
        MultiHandler(0, callback, ValueHolder(answers)).finishWithError("code", "failed")
        assertFalse(callback.pending)
        assertNull(callback.value)
        assertEquals(listOf(listOf("code", "failed", null)), answers.list)
    }
}
