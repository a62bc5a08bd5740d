/*
 * Supplies a non-null value on each get call.
 */
package inject

interface ValueProvider {
    fun get(): Any
}
