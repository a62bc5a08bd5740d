package flow

import datastore.CollectAction
import refs.ValueRef

interface ValueFlow {
    suspend fun collect(collector: ValueCollector)
}

interface ValueCollector {
    suspend fun emit(value: Any?)
}

// Hands each value to action, with the collection's state in ref
class ForwardingCollector(val ref: ValueRef, val collector: ValueCollector, val action: CollectAction) : ValueCollector {
    override suspend fun emit(value: Any?) {
        action.apply(ref, collector, value)
    }
}
