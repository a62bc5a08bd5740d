package concurrent

import java.util.concurrent.CompletableFuture

class CompleterFuture : CompletableFuture<Any?>()

// Completes its future; each returns false when the future was already complete
class Completer(val future: CompleterFuture) {

    fun set(value: Any?): Boolean = future.complete(value)

    fun setException(t: Throwable): Boolean = future.completeExceptionally(t)
}
