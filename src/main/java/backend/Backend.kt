package backend

import android.content.Context

// Implemented by the library's caller
interface ClockSource

class BackendContextFactory(val context: Context, val clock: ClockSource)
