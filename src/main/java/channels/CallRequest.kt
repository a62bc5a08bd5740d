package channels

import org.json.JSONObject

class CallRequest(val method: String, val arguments: Any?) {

    // The value under key of a Map or JSONObject argument
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T {
        if (arguments is JSONObject) {
            return (if (arguments.isNull(key)) null else arguments.get(key)) as T
        }
        return (arguments as Map<*, *>?)?.get(key) as T
    }
}
