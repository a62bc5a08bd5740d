package support

import app.handler.MultiHandler
import channels.CallHandler
import channels.CallRequest
import channels.CallResult
import inject.ValueProvider
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Holds a value; kind 18 handles the platform channel for the MultiHandler it holds
class Wrapper(val kind: Int, val value: Any?) : ValueProvider, CallHandler {

    override fun get(): Any = value as Any

    // The parsed value goes on to the host's handler, which the caller puts in the owner's secondary
    override fun onMethodCall(call: CallRequest, result: CallResult) {
        val owner = value as MultiHandler
        val host = owner.secondary as CallHandler?
        val arguments = try {
            when (call.method) {
                "SystemChrome.setSystemUIOverlayStyle" ->
                    MultiHandler.parseSystemUiStyle(owner, call.arguments as? JSONObject ?: JSONObject(call.arguments as Map<*, *>))
                "SystemChrome.setEnabledSystemUIOverlays" ->
                    MultiHandler.parseOverlays(owner, call.arguments as? JSONArray ?: JSONArray(call.arguments as List<*>))
                else -> null
            }
        } catch (e: JSONException) {
            result.error("error", e.message, null)
            return
        }
        if (host == null || arguments == null) {
            result.notImplemented()
        } else {
            host.onMethodCall(CallRequest(call.method, arguments), result)
        }
    }
}
