package collectors

import datastore.MatchAction
import flow.ValueCollector
import flowimpl.AbortException

// Passes values on while action holds, then aborts the collection
class AbortingCollector(val action: MatchAction, val collector: ValueCollector) : ValueCollector {
    override suspend fun emit(value: Any?) {
        if (!action.matches(value)) {
            throw AbortException(this)
        }
        collector.emit(value)
    }
}
