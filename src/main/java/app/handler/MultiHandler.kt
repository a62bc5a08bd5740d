/*
 * Implements many unrelated roles in one class, chosen by the integer kind fixed at construction:
 * media playback, key event forwarding, engine method and message channels, event streams,
 * printing, flow collection, backend and registrar lookup from service metadata, sound pools and a
 * cross-process file lock. The untyped primary and secondary slots hold whatever state the current
 * role needs, and each method casts them to the types it expects. A method called on an instance
 * built for a different kind therefore fails with a cast exception, so callers must pair each
 * method with a constructor that fills the slots it reads. Engine traffic arrives through
 * onMessage, is decoded and handed to the handler in primary, and answers go back through reply or
 * a result adapter. The companion holds parsing helpers, a shared instance field and the factory
 * for the lock file.
 */
package app.handler

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import android.os.BaseBundle
import android.os.PowerManager
import android.print.PrintAttributes
import android.util.Log
import android.util.LongSparseArray
import android.view.KeyEvent
import android.view.Surface
import android.webkit.WebView

import audio.AudioLogger
import audio.AudioSettings
import backend.BackendContextFactory
import backend.ClockSource
import channels.BinaryHandler
import channels.CallChannel
import channels.CallCodec
import channels.CallHandler
import channels.CallRequest
import channels.CallResult
import channels.EventSinkImpl
import channels.EventStreamHandler
import channels.MessageHandler
import channels.MessageReply
import channels.Messenger
import channels.StandardCallCodec
import channels.TextCallCodec
import collectors.AbortingCollector
import components.RegistrarEntry
import concurrent.Completer
import concurrent.CompleterFuture
import consumer.ValueConsumer
import content.FileUris
import datastore.CollectAction
import datastore.MatchAction
import datastore.StartAction
import events.PendingCallback
import flow.ForwardingCollector
import flow.ValueCollector
import flow.ValueFlow
import flowimpl.AbortException
import flowimpl.CheckedCollector
import futures.FutureListener
import inject.ValueProvider
import keyboard.CharacterCombiner
import keyboard.EmbedderResponder
import keyboard.KeyResponder
import messages.MessageChannel
import messaging.EngineMessenger
import messaging.EngineReply
import platform.IconBrightness
import platform.ResultAdapter
import platform.SettingsConfig
import platform.SystemOverlay
import player.BufferingListener
import player.CompletionListener
import player.ErrorListener
import player.LoadCompleteListener
import player.PlayerBackend
import player.PreparedListener
import player.SeekCompleteListener
import player.SoundPoolEntry
import player.WrappedPlayer
import printing.HtmlPageClient
import printing.PrintSession
import printing.RasterErrorHandler
import printing.RasterTask
import refs.ValueRef
import source.PlayerSource
import store.StoreHandle
import store.StoreSource
import style.SystemUiStyle
import support.Threads
import support.Wrapper
import util.Checks

import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.PriorityQueue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

import kotlin.coroutines.coroutineContext

import org.json.JSONArray
import org.json.JSONObject

// One class serving many roles; kind tells which role an instance plays.
class MultiHandler : FutureListener, ValueFlow, StoreHandle, CallHandler, MessageReply, KeyResponder, PlayerBackend,
    ValueProvider, BinaryHandler, EventStreamHandler {

    /**
     * Role selector, set once by every constructor. Methods either switch on it or assume one
     * particular value, which decides how they cast primary and secondary.
     */
    val kind: Int
    /**
     * First state slot. Depending on kind it holds a Context, a channel, a FileChannel, a
     * WrappedPlayer, a Completer, an upstream flow, a handler or a plain map.
     */
    var primary: Any? = null
    /**
     * Second state slot. For event streams it holds the live sink between onListen and onCancel.
     * For the backend registry it caches the parsed name-to-class map, and null means the metadata
     * has not been read yet.
     */
    var secondary: Any? = null

    /**
     * Stores both values as given. The caller must match their types to the casts that kind's
     * methods perform.
     */
    constructor(kind: Int, primary: Any?, secondary: Any?) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    // Same as the first constructor, with the two values swapped
    constructor(primary: Any?, secondary: Any?, kind: Int, marker: Boolean) {
        // The marker flag only tells this overload apart, so the argument named primary lands in
        // secondary. onMessage builds its kind-26 reply wrapper this way: reply then finds the
        // EngineReply in primary and the parent channel handler in secondary.
        this.kind = kind
        this.secondary = primary
        this.primary = secondary
    }

    /**
     * Media player role (kind 14). The MediaPlayer routes its prepared, completion, seek, error
     * and buffering callbacks to the wrapping player, and it gets the current audio attributes
     * before any source is set. The wrapper goes in primary and the MediaPlayer in secondary,
     * which all playback methods below cast.
     */
    constructor(player: WrappedPlayer) {
        this.kind = 14
        primary = player
        val mediaPlayer = MediaPlayer()
        mediaPlayer.setOnPreparedListener(PreparedListener(player))
        mediaPlayer.setOnCompletionListener(CompletionListener(player))
        mediaPlayer.setOnSeekCompleteListener(SeekCompleteListener(player))
        mediaPlayer.setOnErrorListener(ErrorListener(player))
        mediaPlayer.setOnBufferingUpdateListener(BufferingListener(player))
        mediaPlayer.setAudioAttributes(player.audioContext.buildAttributes())
        secondary = mediaPlayer
    }

    /**
     * Key responder role (kind 12). primary holds the Wrapper whose value is the key event message
     * channel. secondary holds a fresh CharacterCombiner, which handleEvent feeds each event's
     * code point.
     */
    constructor(c: Wrapper) {
        this.kind = 12
        secondary = CharacterCombiner()
        primary = c
    }

    /**
     * Kind 20 keeps the holder in secondary and starts primary as an empty map. onMethodCall
     * answers with that map unchanged while the holder's value is null.
     */
    constructor(context: ValueHolder) {
        this.kind = 20
        secondary = context
        primary = HashMap<Any, Any>()
    }

    /**
     * Kind 7 keeps the store source in primary. It pairs it with a new kind-3 instance, which
     * carries a ReentrantLock and an insertion-ordered map.
     */
    constructor(source: StoreSource) {
        this.kind = 7
        val cache = MultiHandler(3)
        primary = source
        secondary = cache
    }

    /**
     * Binds a standard-codec method channel on the messenger and keeps it in primary. The
     * installed handler points back to this object, so calls on the channel reach this instance
     * from the moment the constructor returns.
     */
    constructor(messenger: EngineMessenger, kind: Int) {
        this.kind = kind
        // Any kind other than 22 or 25 binds the localization channel.
        when (kind) {
            22 -> {
                val handler = Wrapper(18, this)
                val channel = CallChannel(messenger, "flutter/platform", StandardCallCodec.INSTANCE, null)
                primary = channel
                channel.setHandler(handler)
            }
            25 -> {
                val handler = CallDispatcher(20, this)
                val channel = CallChannel(messenger, "flutter/textinput", StandardCallCodec.INSTANCE, null)
                primary = channel
                channel.setHandler(handler)
            }
            else -> {
                val handler = CallDispatcher(14, this)
                val channel = CallChannel(messenger, "flutter/localization", StandardCallCodec.INSTANCE, null)
                primary = channel
                channel.setHandler(handler)
            }
        }
    }

    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            // A lock and a LinkedHashMap, the pair the kind-7 constructor uses as its second slot.
            3 -> {
                primary = ReentrantLock()
                secondary = LinkedHashMap<Any, Any>()
            }
            // A LongSparseArray for entries keyed by long, alongside a PriorityQueue.
            13 -> {
                primary = LongSparseArray<Any>()
                secondary = PriorityQueue<Any>()
            }
            17 -> {
            }
            else -> HashSet<Any>()
        }
    }

    /**
     * Kind 23 keeps only the PackageManager. The process-text channel uses the text codec and is
     * not stored, so the dispatcher registered on it is the only link from the channel back to
     * this object.
     */
    constructor(messenger: EngineMessenger, packageManager: PackageManager) {
        this.kind = 23
        val handler = CallDispatcher(17, this)
        primary = packageManager
        CallChannel(messenger, "flutter/processtext", TextCallCodec.INSTANCE, null).setHandler(handler)
    }

    /**
     * Kind 18, the transport backend registry. The Context goes in primary, and secondary starts
     * null so that getFactory reads the service metadata on its first call.
     */
    constructor(context: Context) {
        this.kind = 18
        secondary = null
        primary = context
    }

    /**
     * Kind 15, the sound pool registry. The logger goes in primary, and secondary is an empty map
     * from audio attributes to pool entries that createSoundPool fills.
     */
    constructor(logger: AudioLogger) {
        this.kind = 15
        primary = logger
        secondary = HashMap<Any, Any>()
    }

    /**
     * Kind 10, an event stream handler that registers itself on the state at once. endOfStream
     * later clears that registration by setting the handler to null.
     */
    constructor(state: ChannelState) {
        this.kind = 10
        primary = state
        state.setHandler(this)
    }

    companion object {

        /**
         * Shared process-wide slot that callers read and write directly.
         */
        @JvmField
        var instance: MultiHandler? = null

        /**
         * Builds the text-editing state map in the shape sent to the engine. Selection and
         * composing offsets pass through unchanged; for example, text "ab" with the cursor after b
         * and no composing region could be given as 2, 2, -1, -1.
         */
        @JvmStatic
        fun toTextEditingMap(
            text: String,
            base: Int,
            extent: Int,
            composingBase: Int,
            composingExtent: Int,
        ): HashMap<String, Any> {
            val editingState = HashMap<String, Any>()
            editingState["text"] = text
            editingState["selectionBase"] = base
            editingState["selectionExtent"] = extent
            editingState["composingBase"] = composingBase
            editingState["composingExtent"] = composingExtent
            return editingState
        }

        // Creates and acquires the inter-process lock file; returns null if that fails
        @JvmStatic
        fun acquire(context: Context): MultiHandler? {
            // Both handles start as null so the catch block can tell how far setup got and release
            // only what was actually opened.
            var channel: FileChannel? = null
            var lock: FileLock? = null
            try {
                val file = File(context.filesDir, "generatefid.lock")
                channel = RandomAccessFile(file, "rw").channel
                // FileChannel.lock blocks until no other process holds a lock on the file. The
                // kind-29 result keeps the channel in primary and the lock in secondary, the
                // layout releaseLock casts.
                lock = channel.lock()
                return MultiHandler(29, channel, lock)
            } catch (e: Throwable) {
                // IOException, any Error and OverlappingFileLockException are logged and turned
                // into a null result. Any other Throwable propagates unchanged.
                // OverlappingFileLockException is what the JVM throws when this process already
                // holds a lock on the same file.
                if (e !is IOException && e !is Error && e !is OverlappingFileLockException) {
                    throw e
                }
                Log.e("CrossProcessLock", "encountered error while creating and acquiring the lock, ignoring", e)
                // Failures while undoing a partial setup are swallowed so that the method still
                // returns null.
                if (lock != null) {
                    try {
                        lock.release()
                    } catch (ignored: IOException) {
                    }
                }
                if (channel != null) {
                    try {
                        channel.close()
                    } catch (ignored: IOException) {
                    }
                }
                return null
            }
        }

        @JvmStatic
        fun parseSystemUiStyle(activityContext: MultiHandler?, call: JSONObject): SystemUiStyle {
            // Each field stays null unless the JSON holds a non-null value for its key, so a
            // missing key and an explicit JSON null give the same result. getInt and getBoolean
            // throw JSONException when the value has the wrong type.
            var statusBarColor: Int? = null
            var statusBarIconBrightness: IconBrightness? = null
            var systemStatusBarContrastEnforced: Boolean? = null
            var systemNavigationBarColor: Int? = null
            var systemNavigationBarIconBrightness: IconBrightness? = null
            var systemNavigationBarDividerColor: Int? = null
            var systemNavigationBarContrastEnforced: Boolean? = null
            call.let {
                if (!it.isNull("statusBarColor")) {
                    statusBarColor = it.getInt("statusBarColor")
                }
                if (!it.isNull("statusBarIconBrightness")) {
                    statusBarIconBrightness =
                        IconBrightness.fromValue(it.getString("statusBarIconBrightness"))
                }
                if (!it.isNull("systemStatusBarContrastEnforced")) {
                    systemStatusBarContrastEnforced =
                        it.getBoolean("systemStatusBarContrastEnforced")
                }
                if (!it.isNull("systemNavigationBarColor")) {
                    systemNavigationBarColor = it.getInt("systemNavigationBarColor")
                }
                if (!it.isNull("systemNavigationBarIconBrightness")) {
                    systemNavigationBarIconBrightness =
                        IconBrightness.fromValue(it.getString("systemNavigationBarIconBrightness"))
                }
                if (it.isNull("systemNavigationBarDividerColor")) {
                    systemNavigationBarDividerColor = null
                } else {
                    systemNavigationBarDividerColor =
                        it.getInt("systemNavigationBarDividerColor")
                }
                if (!it.isNull("systemNavigationBarContrastEnforced")) {
                    systemNavigationBarContrastEnforced =
                        it.getBoolean("systemNavigationBarContrastEnforced")
                }
            }
            return SystemUiStyle(
                statusBarColor,
                statusBarIconBrightness,
                systemStatusBarContrastEnforced,
                systemNavigationBarColor,
                systemNavigationBarIconBrightness,
                systemNavigationBarDividerColor,
                systemNavigationBarContrastEnforced
            )
        }

        @JvmStatic
        fun parseOverlays(
            activityContext: MultiHandler?,
            overlays: JSONArray,
        ): ArrayList<SystemOverlay> {
            // Keeps only entries that map to TOP_OVERLAYS or BOTTOM_OVERLAYS and drops any other
            // result of fromValue. For three entries mapping to bottom, top and top, the list
            // holds those three in that order.
            val list = ArrayList<SystemOverlay>()
            for (i in 0 until overlays.length()) {
                // Duplicates are kept in input order.
                when (SystemOverlay.fromValue(overlays.getString(i))) {
                    SystemOverlay.TOP_OVERLAYS -> list.add(SystemOverlay.TOP_OVERLAYS)
                    SystemOverlay.BOTTOM_OVERLAYS -> list.add(SystemOverlay.BOTTOM_OVERLAYS)
                }
            }
            return list
        }
    }

    // Looks up the transport backend registered for the given name in the service metadata
    fun getFactory(name: String): CctBackendFactory? {
        // A null secondary means the metadata has not been read yet. The map built below is cached
        // even when empty, so each instance reads the package metadata once.
        if (secondary == null) {
            val context = primary as Context
            var bundle: BaseBundle? = null
            try {
                val packageManager = context.packageManager
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.")
                } else {
                    // GET_META_DATA is required, or ServiceInfo.metaData comes back null and no
                    // backend is found.
                    val serviceInfo: ServiceInfo? = packageManager.getServiceInfo(
                        ComponentName(context, TransportBackendDiscovery::class.java), PackageManager.GET_META_DATA
                    )
                    if (serviceInfo != null) {
                        bundle = serviceInfo.metaData
                    } else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("BackendRegistry", "Application info not found.")
            }
            val backends: Map<String, String>
            if (bundle == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.")
                backends = Collections.emptyMap()
            } else {
                val found = HashMap<String, String>()
                // For each key starting with backend:, every comma-separated name in its string
                // value maps to the class name that follows the 8-character prefix. For example,
                // key backend:x.Y with value "a, b" yields a→x.Y and b→x.Y. If two keys list the
                // same name, the one visited later in the bundle wins.
                for (key in bundle.keySet()) {
                    val value = bundle.get(key)
                    if (value is String && key.startsWith("backend:")) {
                        for (part in value.split(",")) {
                            // This trims spaces and control characters at both ends. Parts that
                            // end up empty, such as the one after a trailing comma, are skipped by
                            // the next check.
                            val trimmed = part.trim { it <= ' ' }
                            if (trimmed.isNotEmpty()) {
                                found[trimmed] = key.substring(8)
                            }
                        }
                    }
                }
                backends = found
            }
            secondary = backends
        }
        // A name with no registered class returns null without logging.
        val className = (secondary as Map<*, *>)[name] as String? ?: return null
        try {
            // The class needs a public no-argument constructor and must be a subclass of
            // CctBackendFactory. Each failure caught below is logged, and the method returns null.
            return Class.forName(className).asSubclass(CctBackendFactory::class.java)
                .getDeclaredConstructor().newInstance()
        } catch (e: ClassNotFoundException) {
            Log.w("BackendRegistry", "Class $className is not found.", e)
        } catch (e: IllegalAccessException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: InstantiationException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: NoSuchMethodException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        } catch (e: InvocationTargetException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        }
        return null
    }

    /**
     * Free slots are the reader's maximum images minus those this state has acquired; for example,
     * a maximum of 4 with 3 acquired gives 1. The count is read under the state's lock so that it
     * agrees with the increment in acquireNext.
     */
    fun getCapacity(): Int {
        Threads.checkMainThread()
        Checks.checkState("The ImageReader is not initialized.", primary != null)
        val state = primary as ImageReaderState
        synchronized(state.lock) {
            return state.reader.getMaxImages() - state.acquiredCount
        }
    }

    /**
     * Reports the end of a print job to the engine on the channel in secondary, keyed by the job's
     * index. A null error is sent as an explicit null entry, and the reply is ignored.
     */
    fun onCompleted(job: PrintSession, completed: Boolean, error: String?) {
        val map = HashMap<String, Any?>()
        map["completed"] = completed
        map["error"] = error
        map["job"] = job.index
        (secondary as CallChannel).invokeMethod("onCompleted", map, null)
    }

    /**
     * Unlike onCompleted, the error key is left out entirely when there is no error.
     */
    fun onPageRasterEnd(job: PrintSession, error: String?) {
        val map = HashMap<String, Any?>()
        map["job"] = job.index
        if (error != null) {
            map["error"] = error
        }
        (secondary as CallChannel).invokeMethod("onPageRasterEnd", map, null)
    }

    /**
     * Refuses a new image once capacity reaches zero, so acquiredCount never passes the reader's
     * maximum. Both methods require the main thread, which keeps this check and the locked
     * increment from interleaving with another acquireNext.
     */
    fun acquireNext() {
        Threads.checkMainThread()
        Checks.checkState("Too many acquire images. Close image to be able to process next.", getCapacity() > 0)
        val state = primary as ImageReaderState
        synchronized(state.lock) {
            state.reader.acquireNextImage()
            state.acquiredCount++
        }
    }

    /**
     * The pending callback is cleared before the holder is told, so its state is already reset
     * when onFinish runs.
     */
    fun finishWithError(code: String, message: String) {
        val callback = primary as PendingCallback
        callback.pending = false
        callback.value = null
        (secondary as ValueHolder).onFinish(code, message)
    }

    /**
     * The lock is released before its channel is closed. If release throws, close is skipped and
     * only the log line records it.
     */
    fun releaseLock() {
        try {
            (secondary as FileLock).release()
            (primary as FileChannel).close()
        } catch (e: IOException) {
            Log.e("CrossProcessLock", "encountered error while releasing, ignoring", e)
        }
    }

    /**
     * Does nothing while no listener is attached. The event name goes under the key event. With
     * data, it is written into an insertion-ordered copy, so the caller's map stays unchanged and
     * a data entry named event is overwritten. For example, data {id=3} with event done sends
     * {id=3, event=done}.
     */
    fun sendEvent(event: String, data: HashMap<String, Any>) {
        val sink = secondary as EventSinkImpl?
        if (sink != null) {
            val payload: Map<String, Any>
            if (data.isEmpty()) {
                payload = Collections.singletonMap<String, Any>("event", event)
            } else {
                val copy = LinkedHashMap<String, Any>(data)
                copy["event"] = event
                payload = copy
            }
            sink.success(payload)
        }
    }

    override fun pause() {
        (secondary as MediaPlayer).pause()
    }

    override fun setLooping(looping: Boolean) {
        (secondary as MediaPlayer).isLooping = looping
    }

    /**
     * The same PendingCallback is wrapped twice before the channel reply reaches it, so the
     * engine's answer decides whether the event counts as handled.
     */
    override fun handleEvent(event: KeyEvent, callback: PendingCallback) {
        // Only down and up actions are forwarded. Anything else is reported as unhandled
        // right away, without a message.
        val action = event.action
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
            callback.onHandled(false)
            return
        }
        // The combiner sees both down and up events, in the order they arrive.
        val character = (secondary as CharacterCombiner).combine(event.unicodeChar)
        // Only ACTION_UP reaches here as true, because every other action except ACTION_DOWN
        // returned above.
        val isKeyUp = action != KeyEvent.ACTION_DOWN
        val holder = primary as Wrapper
        val replyHandler = ChainedCallback(13, callback)
        val channel = holder.value as MessageChannel
        val message = HashMap<String, Any>()
        message["type"] = if (isKeyUp) "keyup" else "keydown"
        message["keymap"] = "android"
        message["flags"] = event.flags
        // plainCodePoint is the character with no meta keys applied (getUnicodeChar(0)), while
        // codePoint uses the event's own meta state; for example, shift plus a gives plain a and
        // code point A.
        message["plainCodePoint"] = event.getUnicodeChar(0)
        message["codePoint"] = event.unicodeChar
        message["keyCode"] = event.keyCode
        message["scanCode"] = event.scanCode
        message["metaState"] = event.metaState
        message["character"] = character.toString()
        message["source"] = event.source
        message["deviceId"] = event.deviceId
        message["repeatCount"] = event.repeatCount
        channel.send(message, ChainedCallback(16, replyHandler))
    }

    /**
     * Every branch ignores the result argument. Kind 0 completes the completer with null and
     * checks that it was accepted. Kind 1 hands the consumer a result with code 0 for the surface
     * in secondary. Any other kind completes with the value stored in secondary.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            0 -> Checks.checkState(null, (primary as Completer).set(null))
            1 -> {
                val consumer = primary as ValueConsumer
                val surface = secondary as Surface
                consumer.accept(SurfaceResult(0, surface))
            }
            else -> (primary as Completer).set(secondary as CompletionValue)
        }
    }

    override fun onMessage(message: ByteBuffer, reply: EngineReply) {
        when (kind) {
            // Basic message channel (kind 27). The payload is decoded with the channel's codec,
            // and the handler gets a kind-26 reply wrapper that encodes its answer with the same
            // codec. A RuntimeException thrown by the handler is logged and answered with a null
            // reply, so the sender is not left waiting.
            27 -> {
                val channel = secondary as MessageChannel
                try {
                    (primary as MessageHandler).onMessage(
                        channel.codec.decode(message),
                        MultiHandler(this, reply, 26, false)
                    )
                } catch (e: RuntimeException) {
                    Log.e("BasicMessageChannel#" + channel.name, "Failed to handle message", e)
                    reply.reply(null)
                }
            }
            else -> {
                val channel = secondary as CallChannel
                val codec = channel.codec
                // The call is decoded outside the try, so a malformed message propagates instead
                // of being answered. A RuntimeException thrown during the handler call is sent
                // back as an encoded failure that carries its message and stack trace.
                val call = codec.decodeCall(message)
                try {
                    (primary as CallHandler).onMethodCall(call, ResultAdapter(1, this, reply))
                } catch (e: RuntimeException) {
                    Log.e("MethodChannel#" + channel.name, "Failed to handle method call", e)
                    reply.reply(codec.encodeFailure(e.message, Log.getStackTraceString(e)))
                }
            }
        }
    }

    override fun stop() {
        (secondary as MediaPlayer).stop()
    }

    /**
     * The attributes are reapplied on every call. The partial wake lock is requested only when
     * stayAwake is set, using the plugin's application context.
     */
    override fun updateContext(audioContext: AudioSettings) {
        val player = secondary as MediaPlayer
        player.setAudioAttributes(audioContext.buildAttributes())
        if (audioContext.stayAwake) {
            val context = (primary as WrappedPlayer).plugin.context
            val applicationContext = context.applicationContext
            player.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
        }
    }

    override fun get(): Any {
        val context = (primary as ValueHolder).value as Context
        val dependency = (secondary as Wrapper).get()
        return BackendContextFactory(context, dependency as ClockSource)
    }

    override fun getDuration(): Int? {
        // MediaPlayer reports -1 when no duration is known, and that becomes null here.
        val duration: Int = (secondary as MediaPlayer).duration
        return if (duration == -1) null else duration
    }

    override fun prepare() {
        (secondary as MediaPlayer).prepareAsync()
    }

    /**
     * Counts as a live stream when the duration is unknown or exactly zero.
     */
    override fun isLiveStream(): Boolean {
        val duration = getDuration()
        return duration == null || duration == 0
    }

    override fun setRate(rate: Float) {
        val player = secondary as MediaPlayer
        // PlaybackParams are read, given the new speed and written back, so other parameters such
        // as pitch keep their current values.
        player.playbackParams = player.playbackParams.setSpeed(rate)
    }

    override fun seekTo(position: Int) {
        (secondary as MediaPlayer).seekTo(position)
    }

    /**
     * The reset returns the player to its idle state so that a new source can be applied from any
     * state. prepare must be called afterwards before playback.
     */
    override fun setSource(source: PlayerSource) {
        reset()
        source.applyTo(secondary as MediaPlayer)
    }

    override suspend fun collect(collector: ValueCollector) {
        when (kind) {
            // Kind 4 first runs the start action against a checked collector tied to this
            // coroutine, and releases it even if the action throws. Only then is the flow in
            // secondary collected with the caller's own collector.
            4 -> {
                val checkedCollector = CheckedCollector(collector, coroutineContext)
                try {
                    (primary as StartAction).run(checkedCollector)
                } finally {
                    checkedCollector.releaseIntercepted()
                }
                (secondary as ValueFlow).collect(collector)
            }
            // Kind 5 collects the upstream through a ForwardingCollector, which receives the
            // action, the caller's collector and a new ValueRef on each collect call.
            5 -> {
                val ref = ValueRef()
                val upstream = primary as MultiHandler
                val action = secondary as CollectAction
                upstream.collect(ForwardingCollector(ref, collector, action))
            }
            else -> {
                // Other kinds collect the upstream through an AbortingCollector built from the
                // match action.
                val upstream = primary as MultiHandler
                val abortingCollector = AbortingCollector(secondary as MatchAction, collector)
                try {
                    upstream.collect(abortingCollector)
                } catch (e: AbortException) {
                    // Only the abort raised by this collector ends the flow quietly
                    if (e.owner !== abortingCollector) {
                        throw e
                    }
                }
            }
        }
    }

    override fun reply(value: Any?) {
        when (kind) {
            // Kind 24 removes the acknowledged config from the queue held by its owner.
            24 -> {
                val owner = secondary as ChannelState
                val queue = owner.first as ConcurrentLinkedQueue<*>
                val config = primary as SettingsConfig
                queue.remove(config)
                if (!queue.isEmpty()) {
                    Log.e("SettingsChannel", "The queue becomes empty after removing config generation " + config.generation)
                }
            }
            else -> (primary as EngineReply).reply(
                ((secondary as MultiHandler).secondary as MessageChannel).codec.encode(value)
            )
        }
    }

    /**
     * The sink stored here is the one sendEvent, sendError and endOfStream write to, and a new
     * listen replaces the previous sink.
     */
    override fun onListen(sink: EventSinkImpl) {
        secondary = sink
    }

    /**
     * After a cancel those methods do nothing until the next onListen.
     */
    override fun onCancel() {
        secondary = null
    }

    override fun onMethodCall(call: CallRequest, result: CallResult) {
        var size: PrintAttributes.MediaSize? = null
        when (kind) {
            // Printing channel (kind 9). Each job is identified by the integer job argument, and a
            // PrintSession is built with this object so that onCompleted and onPageRasterEnd can
            // report back.
            9 -> {
                val context = primary as Context
                var portrait = true
                // Every action except printingInfo answers with the constant 1, not with a result
                // of the work.
                when (call.method) {
                    "printPdf" -> {
                        val name = call.argument<String>("name")
                        val width = call.argument<Double>("width")
                        val height = call.argument<Double>("height")
                        val job = PrintSession(context, this, call.argument<Int>("job"))
                        job.documentName = name
                        val builder = PrintAttributes.Builder()
                        // Converts points to mils: a point is 1/72 inch and a mil 1/1000 inch. For
                        // example, 595.28 × 1000 / 72 = 8267.78, which truncates to 8267.
                        val widthMils = (width * 1000.0 / 72.0).toInt()
                        val heightMils = (height * 1000.0 / 72.0).toInt()
                        // Landscape only when the height is strictly smaller than the width, so a
                        // square page stays portrait.
                        if (heightMils < widthMils) {
                            portrait = false
                        }
                        val sizes = ArrayList<PrintAttributes.MediaSize>()
                        sizes.add(PrintAttributes.MediaSize.ISO_A0)
                        sizes.add(PrintAttributes.MediaSize.ISO_A1)
                        sizes.add(PrintAttributes.MediaSize.ISO_A2)
                        sizes.add(PrintAttributes.MediaSize.ISO_A3)
                        sizes.add(PrintAttributes.MediaSize.ISO_A4)
                        sizes.add(PrintAttributes.MediaSize.ISO_A5)
                        sizes.add(PrintAttributes.MediaSize.ISO_A6)
                        sizes.add(PrintAttributes.MediaSize.ISO_A7)
                        sizes.add(PrintAttributes.MediaSize.ISO_A8)
                        sizes.add(PrintAttributes.MediaSize.ISO_A9)
                        sizes.add(PrintAttributes.MediaSize.ISO_A10)
                        sizes.add(PrintAttributes.MediaSize.ISO_B0)
                        sizes.add(PrintAttributes.MediaSize.ISO_B1)
                        sizes.add(PrintAttributes.MediaSize.ISO_B2)
                        sizes.add(PrintAttributes.MediaSize.ISO_B3)
                        sizes.add(PrintAttributes.MediaSize.ISO_B4)
                        sizes.add(PrintAttributes.MediaSize.ISO_B5)
                        sizes.add(PrintAttributes.MediaSize.ISO_B6)
                        sizes.add(PrintAttributes.MediaSize.ISO_B7)
                        sizes.add(PrintAttributes.MediaSize.ISO_B8)
                        sizes.add(PrintAttributes.MediaSize.ISO_B9)
                        sizes.add(PrintAttributes.MediaSize.ISO_B10)
                        sizes.add(PrintAttributes.MediaSize.ISO_C0)
                        sizes.add(PrintAttributes.MediaSize.ISO_C1)
                        sizes.add(PrintAttributes.MediaSize.ISO_C2)
                        sizes.add(PrintAttributes.MediaSize.ISO_C3)
                        sizes.add(PrintAttributes.MediaSize.ISO_C4)
                        sizes.add(PrintAttributes.MediaSize.ISO_C5)
                        sizes.add(PrintAttributes.MediaSize.ISO_C6)
                        sizes.add(PrintAttributes.MediaSize.ISO_C7)
                        sizes.add(PrintAttributes.MediaSize.ISO_C8)
                        sizes.add(PrintAttributes.MediaSize.ISO_C9)
                        sizes.add(PrintAttributes.MediaSize.ISO_C10)
                        sizes.add(PrintAttributes.MediaSize.NA_LETTER)
                        sizes.add(PrintAttributes.MediaSize.NA_GOVT_LETTER)
                        sizes.add(PrintAttributes.MediaSize.NA_LEGAL)
                        sizes.add(PrintAttributes.MediaSize.NA_JUNIOR_LEGAL)
                        sizes.add(PrintAttributes.MediaSize.NA_LEDGER)
                        sizes.add(PrintAttributes.MediaSize.NA_TABLOID)
                        sizes.add(PrintAttributes.MediaSize.NA_INDEX_3X5)
                        sizes.add(PrintAttributes.MediaSize.NA_INDEX_4X6)
                        sizes.add(PrintAttributes.MediaSize.NA_INDEX_5X8)
                        sizes.add(PrintAttributes.MediaSize.NA_MONARCH)
                        sizes.add(PrintAttributes.MediaSize.NA_QUARTO)
                        sizes.add(PrintAttributes.MediaSize.NA_FOOLSCAP)
                        sizes.add(PrintAttributes.MediaSize.ROC_8K)
                        sizes.add(PrintAttributes.MediaSize.ROC_16K)
                        sizes.add(PrintAttributes.MediaSize.PRC_1)
                        sizes.add(PrintAttributes.MediaSize.PRC_2)
                        sizes.add(PrintAttributes.MediaSize.PRC_3)
                        sizes.add(PrintAttributes.MediaSize.PRC_4)
                        sizes.add(PrintAttributes.MediaSize.PRC_5)
                        sizes.add(PrintAttributes.MediaSize.PRC_6)
                        sizes.add(PrintAttributes.MediaSize.PRC_7)
                        sizes.add(PrintAttributes.MediaSize.PRC_8)
                        sizes.add(PrintAttributes.MediaSize.PRC_9)
                        sizes.add(PrintAttributes.MediaSize.PRC_10)
                        sizes.add(PrintAttributes.MediaSize.PRC_16K)
                        sizes.add(PrintAttributes.MediaSize.OM_PA_KAI)
                        sizes.add(PrintAttributes.MediaSize.OM_DAI_PA_KAI)
                        sizes.add(PrintAttributes.MediaSize.OM_JUURO_KU_KAI)
                        sizes.add(PrintAttributes.MediaSize.JIS_B10)
                        sizes.add(PrintAttributes.MediaSize.JIS_B9)
                        sizes.add(PrintAttributes.MediaSize.JIS_B8)
                        sizes.add(PrintAttributes.MediaSize.JIS_B7)
                        sizes.add(PrintAttributes.MediaSize.JIS_B6)
                        sizes.add(PrintAttributes.MediaSize.JIS_B5)
                        sizes.add(PrintAttributes.MediaSize.JIS_B4)
                        sizes.add(PrintAttributes.MediaSize.JIS_B3)
                        sizes.add(PrintAttributes.MediaSize.JIS_B2)
                        sizes.add(PrintAttributes.MediaSize.JIS_B1)
                        sizes.add(PrintAttributes.MediaSize.JIS_B0)
                        sizes.add(PrintAttributes.MediaSize.JIS_EXEC)
                        sizes.add(PrintAttributes.MediaSize.JPN_CHOU4)
                        sizes.add(PrintAttributes.MediaSize.JPN_CHOU3)
                        sizes.add(PrintAttributes.MediaSize.JPN_CHOU2)
                        sizes.add(PrintAttributes.MediaSize.JPN_HAGAKI)
                        sizes.add(PrintAttributes.MediaSize.JPN_OUFUKU)
                        sizes.add(PrintAttributes.MediaSize.JPN_KAHU)
                        sizes.add(PrintAttributes.MediaSize.JPN_KAKU2)
                        sizes.add(PrintAttributes.MediaSize.JPN_YOU4)
                        // Pick the first known size within 20 mils of the requested one
                        for (candidate in sizes) {
                            // Each candidate is turned to the chosen orientation before comparing,
                            // and list order breaks ties. For example, a request of 8267 × 11692
                            // matches an 8270 × 11690 candidate, since both differences are within
                            // 20.
                            val oriented = if (portrait) candidate.asPortrait() else candidate.asLandscape()
                            if (widthMils + 20 >= oriented.widthMils && widthMils - 20 <= oriented.widthMils
                                && heightMils + 20 >= oriented.heightMils
                                && heightMils - 20 <= oriented.heightMils
                            ) {
                                size = oriented
                                break
                            }
                        }
                        // With no match within tolerance, an unknown size of the same orientation
                        // is used, so the chosen orientation is kept.
                        builder.setMediaSize(
                            size ?: if (portrait) PrintAttributes.MediaSize.UNKNOWN_PORTRAIT
                            else PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE
                        )
                        val attributes = builder.build()
                        // PrintSession.printManager must already be set, or the !! throws. The
                        // session itself is passed as the print document adapter.
                        job.printJob = PrintSession.printManager!!.print(name, job, attributes)
                        result.success(1)
                    }
                    "convertHtml" -> {
                        val width = call.argument<Double>("width")
                        val height = call.argument<Double>("height")
                        val marginLeft = call.argument<Double>("marginLeft")
                        val marginTop = call.argument<Double>("marginTop")
                        val marginRight = call.argument<Double>("marginRight")
                        val marginBottom = call.argument<Double>("marginBottom")
                        val job = PrintSession(context, this, call.argument<Int>("job"))
                        // The margins and the custom page size use the same points-to-mils
                        // conversion as printPdf.
                        val margins = PrintAttributes.Margins(
                            (marginLeft * 1000.0 / 72.0).toInt(),
                            (marginTop * 1000.0 / 72.0).toInt(),
                            (marginRight * 1000.0 / 72.0).toInt(),
                            (marginBottom * 1000.0 / 72.0).toInt()
                        )
                        val mediaSize = PrintAttributes.MediaSize(
                            "flutter_printing",
                            "Provided size", (width * 1000.0 / 72.0).toInt(),
                            (height * 1000.0 / 72.0).toInt()
                        )
                        val html = call.argument<String>("html")
                        val baseUrl = call.argument<String>("baseUrl")
                        val jobContext = job.context
                        val configuration = jobContext.resources.configuration
                        // Font scale is forced to 1.0 and a context is built from that
                        // configuration, so the system font size setting does not change the
                        // rendered HTML layout.
                        configuration.fontScale = 1.0f
                        val scaledContext = jobContext.createConfigurationContext(configuration)
                        val view = WebView(scaledContext)
                        // Loading only starts here. The call answers success right away, and the
                        // page client set on the view holds the job, size and margins for the
                        // later work.
                        view.loadDataWithBaseURL(baseUrl, html, "text/HTML", "UTF-8", null)
                        view.webViewClient = HtmlPageClient(job, mediaSize, margins, view)
                        result.success(1)
                    }
                    "sharePdf" -> {
                        val bytes = call.argument<ByteArray>("doc")
                        val name = call.argument<String>("name")
                        val subject = call.argument<String>("subject")
                        val body = call.argument<String>("body")
                        val emails = call.argument<ArrayList<String>>("emails")
                        try {
                            val dir = File(context.cacheDir, "share")
                            if (!dir.exists() && !dir.mkdirs()) {
                                throw IOException("Unable to create cache directory")
                            }
                            val file = File(dir, name)
                            // Rejects names that resolve outside the share directory, such as ones
                            // containing ../, by comparing canonical paths with a trailing
                            // separator.
                            if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                                throw IOException("Invalid file name")
                            }
                            FileOutputStream(file).use { stream -> stream.write(bytes) }
                            val uri: Uri = FileUris.getUri(
                                context,
                                context.applicationContext.packageName + ".flutter.printing",
                                file
                            )
                            val intent = Intent()
                            intent.action = Intent.ACTION_SEND
                            intent.type = "application/pdf"
                            intent.putExtra(Intent.EXTRA_STREAM, uri)
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                            intent.putExtra(Intent.EXTRA_TEXT, body)
                            intent.putExtra(
                                Intent.EXTRA_EMAIL,
                                if (emails != null) emails.toTypedArray() else null
                            )
                            val chooser = Intent.createChooser(intent, null)
                            // Every activity that can handle the chooser is granted read and write
                            // access to the URI before the chooser opens.
                            for (info in context.packageManager.queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY)) {
                                context.grantUriPermission(
                                    info.activityInfo.packageName, uri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                )
                            }
                            context.startActivity(chooser)
                            // deleteOnExit removes the file only when the VM exits normally, so
                            // the file stays in the cache while the share is in progress.
                            file.deleteOnExit()
                        } catch (e: IOException) {
                            // Any IOException in this block, from the directory, the name check or
                            // the write, becomes an error reply, and success is not sent.
                            e.printStackTrace()
                            result.error("error", e.message, null)
                            return
                        }
                        result.success(1)
                    }
                    "rasterPdf" -> {
                        val bytes = call.argument<ByteArray>("doc")
                        val pages = call.argument<ArrayList<Any>>("pages")
                        val scale = call.argument<Double>("scale")
                        val job = PrintSession(context, this, call.argument<Int>("job"))
                        // Rasterizing runs on a new thread. An exception escaping it goes to
                        // RasterErrorHandler for this job, and the call answers before any page is
                        // done.
                        val thread = Thread(RasterTask(job, bytes, pages, scale, 0))
                        thread.uncaughtExceptionHandler = RasterErrorHandler(job)
                        thread.start()
                        result.success(1)
                    }
                    "printingInfo" -> {
                        // A fixed capability map: everything is reported as supported except
                        // direct printing.
                        val map = HashMap<String, Any>()
                        map["directPrint"] = false
                        map["dynamicLayout"] = true
                        map["canPrint"] = true
                        map["canShare"] = true
                        map["canRaster"] = true
                        result.success(map)
                    }
                    "cancelJob" -> {
                        // A new session with the same job index is built just to cancel. It is
                        // given a null argument.
                        PrintSession(context, this, call.argument<Int>("job")).cancelJob(null)
                        result.success(1)
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                // Other kinds: while the holder's value is null, the call is answered with
                // whatever primary holds. Otherwise only getKeyboardState is served, and every
                // other method gets notImplemented.
                val holder = secondary as ValueHolder
                if (holder.value == null) {
                    result.success(primary)
                } else {
                    val method = call.method
                    if (method != "getKeyboardState") {
                        result.notImplemented()
                    } else {
                        try {
                            // The first responder must be an EmbedderResponder. Its pressed keys
                            // are wrapped as a read-only view and kept in primary before being
                            // returned. An IllegalStateException from this read becomes an error
                            // reply.
                            val responders = (holder.value as ChannelState).first as Array<KeyResponder>
                            primary = Collections.unmodifiableMap((responders[0] as EmbedderResponder).pressedKeys)
                        } catch (e: IllegalStateException) {
                            result.error("error", e.message, null)
                            return
                        }
                        result.success(primary)
                    }
                }
            }
        }
    }

    override fun setVolume(left: Float, right: Float) {
        (secondary as MediaPlayer).setVolume(left, right)
    }

    override fun getCurrentPosition(): Int? {
        return (secondary as MediaPlayer).currentPosition
    }

    /**
     * Resetting before release puts the player back in its idle state first. The instance cannot
     * be used for playback afterwards.
     */
    override fun release() {
        val player = secondary as MediaPlayer
        player.reset()
        player.release()
    }

    override fun reset() {
        (secondary as MediaPlayer).reset()
    }

    override fun onFailure(t: Throwable) {
        when (kind) {
            // Kind 0 treats a cancelled request as a cancellation of the future in secondary,
            // without interrupting it. Any other failure completes the completer with null, as
            // onSuccess does.
            0 -> if (t is CancelledRequestException) {
                Checks.checkState(null, (secondary as CompleterFuture).cancel(false))
            } else {
                Checks.checkState(null, (primary as Completer).set(null))
            }
            // Kind 1 accepts only request cancellation, and any other failure fails the state
            // check. On cancellation the consumer gets a result with code 1 for the surface.
            1 -> {
                val cancelled = t is CancelledRequestException
                Checks.checkState(
                    "Camera surface session should only fail with request cancellation. Instead failed due to:\n$t",
                    cancelled
                )
                val consumer = primary as ValueConsumer
                val surface = secondary as Surface
                consumer.accept(SurfaceResult(1, surface))
            }
            else -> (primary as Completer).setException(t)
        }
    }

    /**
     * Playback starts by applying the wrapper's stored rate through setRate rather than calling
     * MediaPlayer.start.
     */
    override fun start() {
        setRate((primary as WrappedPlayer).rate)
    }

    // One sound pool per distinct set of audio attributes
    fun createSoundPool(audioContext: AudioSettings) {
        // AudioAttributes are the map key, so settings that build equal attributes share one pool,
        // and only a new attribute set creates another.
        val attributes: AudioAttributes = audioContext.buildAttributes()
        @Suppress("UNCHECKED_CAST")
        val pools = secondary as HashMap<Any, Any>
        if (!pools.containsKey(attributes)) {
            // Each pool allows up to 32 streams at once.
            val pool = SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(32).build()
            (primary as AudioLogger).log("Create SoundPool with $attributes")
            val entry = SoundPoolEntry(pool)
            // The load listener is attached before the entry is stored, so it is in place for any
            // load issued later on this pool.
            pool.setOnLoadCompleteListener(LoadCompleteListener(this, entry))
            pools[attributes] = entry
        }
    }

    // Reads the component registrars declared in the service metadata
    fun discoverRegistrars(): ArrayList<RegistrarEntry> {
        val list = ArrayList<RegistrarEntry>()
        val holder = secondary as Wrapper
        val context = primary as Context
        val serviceClass = holder.value as Class<*>
        var bundle: BaseBundle? = null
        try {
            val packageManager = context.packageManager
            if (packageManager == null) {
                Log.w("ComponentDiscovery", "Context has no PackageManager.")
            } else {
                // GET_META_DATA is required for metaData to be filled. The service class is read
                // from the Wrapper's value in secondary.
                val serviceInfo: ServiceInfo? = packageManager.getServiceInfo(ComponentName(context, serviceClass), PackageManager.GET_META_DATA)
                if (serviceInfo == null) {
                    Log.w("ComponentDiscovery", "$serviceClass has no service info.")
                } else {
                    bundle = serviceInfo.metaData
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.w("ComponentDiscovery", "Application info not found.")
        }
        val names: List<String>
        if (bundle == null) {
            Log.w("ComponentDiscovery", "Could not retrieve metadata, returning empty list of registrars.")
            names = Collections.emptyList()
        } else {
            val found = ArrayList<String>()
            names = found
            for (key in bundle.keySet()) {
                // Keeps keys that carry the registrar prefix and whose value equals the registrar
                // interface name. substring(31) drops that 31-character prefix, leaving the
                // registrar class name.
                if ("com.google.firebase.components.ComponentRegistrar" == bundle.get(key)
                    && key.startsWith("com.google.firebase.components:")
                ) {
                    found.add(key.substring(31))
                }
            }
        }
        for (name in names) {
            // Each name becomes an entry with code 0, in the order the bundle returns its keys.
            list.add(RegistrarEntry(0, name))
        }
        return list
    }

    fun endOfStream() {
        val sink = secondary as EventSinkImpl?
        if (sink != null) {
            val owner = sink.owner
            // getAndSet on ended lets the end message go out once, even if this runs twice. It is
            // sent only while this sink is still the owner's current one, as a null payload on the
            // stored channel name.
            if (!sink.ended.getAndSet(true) && (owner.second as AtomicReference<*>).get() === sink) {
                val channel = owner.third as ChannelState
                (channel.first as Messenger).send(channel.third as String, null)
            }
            // The sink and the state's handler registration are both cleared, so later sendEvent
            // and sendError calls do nothing.
            secondary = null
        }
        (primary as ChannelState).setHandler(null)
    }

    fun sendError(code: String?, message: String?, details: Any?) {
        val sink = secondary as EventSinkImpl?
        if (sink != null) {
            val owner = sink.owner
            // The encoded error is sent only if the stream has not ended and this sink is still
            // current; otherwise it is dropped without notice. Unlike endOfStream, this leaves the
            // sink attached.
            if (!sink.ended.get() && (owner.second as AtomicReference<*>).get() === sink) {
                val channel = owner.third as ChannelState
                (channel.first as Messenger).send(
                    channel.third as String,
                    (channel.second as CallCodec).encodeError(code, message, details)
                )
            }
        }
    }
}
