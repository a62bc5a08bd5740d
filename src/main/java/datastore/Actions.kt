package datastore

import flow.ValueCollector
import refs.ValueRef

// Implemented by the library's caller: emits into collector before upstream is collected
interface StartAction {
    suspend fun run(collector: ValueCollector)
}

// Implemented by the library's caller: turns value into emissions, with state kept in ref for one collection
interface CollectAction {
    suspend fun apply(ref: ValueRef, collector: ValueCollector, value: Any?)
}

// Implemented by the library's caller: values pass on while it holds
fun interface MatchAction {
    fun matches(value: Any?): Boolean
}
