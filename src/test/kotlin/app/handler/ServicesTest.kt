/*
 * Tests service helpers built on MultiHandler: backend discovery from the manifest, registrar
 * discovery from service meta-data, a backend context factory, a file lock, and future listeners
 * that complete a Completer. It also covers a surface result consumer, flow operators and an image
 * reader that counts acquired images. Flow tests start coroutines with an empty context, expect
 * them to finish before returning, and collect emitted values into lists.
 */
package app.handler

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.media.ImageReader
import android.os.Bundle
import android.view.Surface
import backend.BackendContextFactory
import backend.ClockSource
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import concurrent.Completer
import concurrent.CompleterFuture
import consumer.ValueConsumer
import datastore.CollectAction
import datastore.MatchAction
import datastore.StartAction
import flow.ValueCollector
import flow.ValueFlow
import flowimpl.AbortException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import refs.ValueRef
import support.Wrapper
import java.io.File
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun getFactoryFindsTheManifestBackendOnce() {
        // The first lookup reads the backend mapping and keeps it, so removing the discovery
        // service leaves this registry unchanged while a new one finds nothing.
        val registry = MultiHandler(context)
        assertTrue(registry.getFactory("cct") is CctBackendFactory)
        assertNull(registry.getFactory("other"))
        shadowOf(context.packageManager).removeService(ComponentName(context, TransportBackendDiscovery::class.java))
        assertTrue(registry.getFactory("cct") is CctBackendFactory)
        assertNull(MultiHandler(context).getFactory("cct"))
    }

    @Test
    fun discoverRegistrarsKeepsOnlyRegistrarKeys() {
        // The caller's app declares the service and its meta-data
        val service = ServiceInfo()
        service.packageName = context.packageName
        service.name = Service::class.java.name
        service.metaData = Bundle()
        // Only keys with the components prefix whose value is the registrar marker count; the part
        // after the colon is the returned name.
        service.metaData.putString("com.google.firebase.components:a.B", "com.google.firebase.components.ComponentRegistrar")
        service.metaData.putString("com.google.firebase.components:c.D", "other")
        service.metaData.putString("other:e.F", "com.google.firebase.components.ComponentRegistrar")
        shadowOf(context.packageManager).addOrUpdateService(service)
        assertEquals(listOf("a.B"), MultiHandler(0, context, Wrapper(0, Service::class.java)).discoverRegistrars().map { it.name })
        // A class with no declared service yields no registrars.
        assertEquals(0, MultiHandler(0, context, Wrapper(0, Activity::class.java)).discoverRegistrars().size)
    }

    @Test
    fun getBuildsABackendContextFactory() {
        val clock = object : ClockSource {}
        // get builds a BackendContextFactory holding the same context and clock references.
        val factory = MultiHandler(0, ValueHolder(context), Wrapper(0, clock)).get() as BackendContextFactory
        assertSame(context, factory.context)
        assertSame(clock, factory.clock)
    }

    @Test
    fun lockIsHeldUntilReleased() {
        // Acquiring creates the lock file; a second acquire while held returns null, and after
        // release it can be taken again.
        val lock = MultiHandler.acquire(context)!!
        assertTrue(File(context.filesDir, "generatefid.lock").exists())
        assertNull(MultiHandler.acquire(context))
        lock.releaseLock()
        MultiHandler.acquire(context)!!.releaseLock()
    }

    @Test
    fun futureListenersCompleteTheirCompleter() {
        val done = CompleterFuture()
        // The success value is ignored and the future completes with null; completing it again,
        // with null, throws IllegalStateException.
        MultiHandler(0, Completer(done), done).onSuccess("ignored")
        assertNull(done.get())
        assertThrows(IllegalStateException::class.java) { MultiHandler(0, Completer(done), done).onSuccess(null) }
        val cancelled = CompleterFuture()
        // A cancellation failure cancels the future, while any other failure completes it with
        // null.
        MultiHandler(0, Completer(cancelled), cancelled).onFailure(CancelledRequestException())
        assertTrue(cancelled.isCancelled)
        val failed = CompleterFuture()
        MultiHandler(0, Completer(failed), failed).onFailure(IOException())
        assertNull(failed.get())

        val value = object : CompletionValue {}
        val other = CompleterFuture()
        // With kind 2 the held value completes the future, and a failure completes it
        // exceptionally.
        MultiHandler(2, Completer(other), value).onSuccess(null)
        assertSame(value, other.get())
        val otherFailed = CompleterFuture()
        MultiHandler(2, Completer(otherFailed), value).onFailure(IOException())
        assertTrue(otherFailed.isCompletedExceptionally)
    }

    @Test
    fun surfaceResultsReachTheConsumer() {
        val codes = ArrayList<Int>()
        // Success reports code 0 and cancellation code 1; any other failure throws instead.
        val listener = MultiHandler(1, ValueConsumer { codes.add((it as SurfaceResult).code) }, Surface(SurfaceTexture(0)))
        listener.onSuccess(null)
        listener.onFailure(CancelledRequestException())
        assertEquals(listOf(0, 1), codes)
        assertThrows(IllegalStateException::class.java) { listener.onFailure(IOException()) }
    }

    /**
     * Runs a suspend block and rethrows its failure; outcome must be set when startCoroutine
     * returns, so the block must not suspend.
     */
    private fun run(block: suspend () -> Unit) {
        var outcome: Result<Unit>? = null
        block.startCoroutine(Continuation(EmptyCoroutineContext) { outcome = it })
        outcome!!.getOrThrow()
    }

    private fun collect(flow: MultiHandler, collector: ValueCollector? = null): List<Any?> {
        val values = ArrayList<Any?>()
        run {
            flow.collect(collector ?: object : ValueCollector {
                override suspend fun emit(value: Any?) {
                    values.add(value)
                }
            })
        }
        return values
    }

    @Test
    fun flowsStartForwardAndStop() {
        val upstream = object : ValueFlow {
            override suspend fun collect(collector: ValueCollector) = collector.emit(3)
        }
        var leaked: ValueCollector? = null
        val start = object : StartAction {
            override suspend fun run(collector: ValueCollector) {
                leaked = collector
                collector.emit(1)
                collector.emit(2)
            }
        }
        // The start action emits first, then upstream follows, giving 1, 2, 3; its collector
        // throws once the flow is done.
        val started = MultiHandler(4, start, upstream)
        assertEquals(listOf(1, 2, 3), collect(started))
        assertThrows(IllegalStateException::class.java) { run { leaked!!.emit(0) } }

        val numbering = object : CollectAction {
            override suspend fun apply(ref: ValueRef, collector: ValueCollector, value: Any?) {
                ref.value = (ref.value as Int? ?: 0) + 1
                collector.emit("${ref.value}:$value")
            }
        }
        // The ref starts fresh for each collection, so collecting twice numbers from 1 both times.
        val numbered = MultiHandler(5, started, numbering)
        assertEquals(listOf("1:1", "2:2", "3:3"), collect(numbered))
        assertEquals(listOf("1:1", "2:2", "3:3"), collect(numbered))

        // Matching stops at the first value failing the predicate, so only 1 comes out; an abort
        // thrown downstream passes through.
        assertEquals(listOf(1), collect(MultiHandler(6, started, MatchAction { it != 2 })))
        val abortedElsewhere = object : ValueCollector {
            override suspend fun emit(value: Any?) = throw AbortException(Any())
        }
        assertThrows(AbortException::class.java) { collect(MultiHandler(6, started, MatchAction { true }), abortedElsewhere) }
    }

    @Test
    fun imageReaderCountsAcquiredImages() {
        val reader = ImageReader.newInstance(4, 4, PixelFormat.RGBA_8888, 2)
        // The reader holds at most 2 images; each acquire lowers the capacity by one, and
        // acquiring beyond it throws.
        val images = MultiHandler(0, ImageReaderState(reader), null)
        // The camera's part: it draws each frame to the reader's surface
        val post = { reader.surface.let { it.unlockCanvasAndPost(it.lockCanvas(null)) } }
        post()
        images.acquireNext()
        assertEquals(1, images.getCapacity())
        post()
        images.acquireNext()
        assertEquals(0, images.getCapacity())
        assertThrows(IllegalStateException::class.java) { images.acquireNext() }

        val failures = ArrayList<Throwable>()
        // Both calls throw IllegalStateException on another thread, so they are refused off the
        // main thread.
        val thread = Thread {
            for (job in listOf(images::getCapacity, images::acquireNext)) {
                try {
                    job()
                } catch (e: IllegalStateException) {
                    failures.add(e)
                }
            }
        }
        thread.start()
        thread.join()
        assertEquals(2, failures.size)
    }
}
