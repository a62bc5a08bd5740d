/*
 * Provides the exception that aborts a flow collection, tagged with its owner, and a collector
 * that rejects emissions from another coroutine context or after release.
 */
package flowimpl

import flow.ValueCollector
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

class AbortException(val owner: Any) : RuntimeException("Flow was aborted")

// Emits only from context, and only until releaseIntercepted
class CheckedCollector(val collector: ValueCollector, val context: CoroutineContext) : ValueCollector {

    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released && coroutineContext == context) { "Emission from another coroutine or after the start action" }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
