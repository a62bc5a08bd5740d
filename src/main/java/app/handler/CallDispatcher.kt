package app.handler

import android.content.Intent
import android.content.pm.PackageManager
import channels.CallHandler
import channels.CallRequest
import channels.CallResult

// Handles a bound channel of owner: 14 localization, 17 process text, 20 text input. What it does
// not answer itself goes on to the host's handler, which the caller puts in owner.secondary.
class CallDispatcher(val kind: Int, val owner: MultiHandler) : CallHandler {

    override fun onMethodCall(call: CallRequest, result: CallResult) {
        if (kind == 17 && call.method == "ProcessText.queryTextActions") {
            val packageManager = owner.primary as PackageManager
            val intent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
            val actions = HashMap<String, String>()
            for (info in packageManager.queryIntentActivities(intent, 0)) {
                actions[info.activityInfo.name] = info.loadLabel(packageManager).toString()
            }
            result.success(actions)
            return
        }
        val host = owner.secondary as CallHandler?
        if (host == null) {
            result.notImplemented()
        } else {
            host.onMethodCall(call, result)
        }
    }
}
