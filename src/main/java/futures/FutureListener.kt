/*
 * Receives a future's outcome: either its result or its failure.
 */
package futures

interface FutureListener {
    fun onSuccess(result: Any?)

    fun onFailure(t: Throwable)
}
