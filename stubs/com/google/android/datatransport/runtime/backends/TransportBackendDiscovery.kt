// Stand-in for an outside library's service that is not served here: the manifest declares it so
// that its meta-data names the transport backends. It is never bound.
package com.google.android.datatransport.runtime.backends

import android.app.Service
import android.content.Intent
import android.os.IBinder

class TransportBackendDiscovery : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
