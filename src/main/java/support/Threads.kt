/*
 * Throws IllegalStateException unless called on the application's main looper thread.
 */
package support

import android.os.Looper
import util.Checks

object Threads {
    @JvmStatic
    fun checkMainThread() {
        Checks.checkState("Not in application's main thread", Looper.getMainLooper().isCurrentThread)
    }
}
