/*
 * Checks MultiHandlers bound to engine channels. Platform calls are parsed into typed values and
 * forwarded to a host handler held in secondary. Text input is forwarded unparsed, while
 * localization and process-text answer on their own. Parse failures answer an error without
 * reaching the host.
 */
package app.handler

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import channels.CallHandler
import channels.CallRequest
import channels.CallResult
import channels.TextCallCodec
import messaging.EngineStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.IconBrightness
import platform.SystemOverlay
import style.SystemUiStyle

@RunWith(RobolectricTestRunner::class)
class BoundChannelsTest {

    private val engine = EngineStandIn()

    // The host's handler: keeps each call and answers with its method name
    private val received = ArrayList<CallRequest>()
    private val host = object : CallHandler {
        override fun onMethodCall(call: CallRequest, result: CallResult) {
            received.add(call)
            result.success(call.method)
        }
    }

    @Test
    fun platformCallsReachTheHostParsed() {
        // Before a host is set in secondary, the platform call answers not-implemented, which
        // engine.call returns as null.
        val platform = MultiHandler(engine, 22)
        // Keys left out of the map, such as the divider color, parse to null just like an explicit
        // null.
        val style = mapOf("statusBarColor" to 5, "statusBarIconBrightness" to "Brightness.dark", "systemNavigationBarColor" to null)
        assertNull(engine.call("flutter/platform", "SystemChrome.setSystemUIOverlayStyle", style))

        platform.secondary = host
        engine.call("flutter/platform", "SystemChrome.setSystemUIOverlayStyle", style)
        val parsed = received[0].arguments as SystemUiStyle
        assertEquals(5, parsed.statusBarColor)
        assertEquals(IconBrightness.DARK, parsed.statusBarIconBrightness)
        assertNull(parsed.systemNavigationBarColor)
        assertNull(parsed.systemNavigationBarDividerColor)
        // Duplicate overlay names are kept in order, each mapped to its SystemOverlay constant.
        val overlays = listOf("SystemUiOverlay.top", "SystemUiOverlay.bottom", "SystemUiOverlay.top")
        assertEquals(listOf("SystemChrome.setEnabledSystemUIOverlays"), engine.call("flutter/platform", "SystemChrome.setEnabledSystemUIOverlays", overlays))
        val top = SystemOverlay.TOP_OVERLAYS
        assertEquals(listOf(top, SystemOverlay.BOTTOM_OVERLAYS, top), received[1].arguments)

        // A string where a color integer is expected fails parsing and answers an error; neither
        // this nor the unknown method reaches the host, so it holds two calls.
        assertEquals("error", (engine.call("flutter/platform", "SystemChrome.setSystemUIOverlayStyle", mapOf("statusBarColor" to "red")) as List<*>)[0])
        assertNull(engine.call("flutter/platform", "SystemChrome.setApplicationSwitcherDescription", null))
        assertEquals(2, received.size)
    }

    @Test
    fun unknownEncodedNamesThrow() {
        assertThrows(IllegalArgumentException::class.java) {
            // Unrecognized encoded names throw rather than parse to null, even with a null owner.
            MultiHandler.parseSystemUiStyle(null, JSONObject().put("systemNavigationBarIconBrightness", "Brightness.dim"))
        }
        assertThrows(IllegalArgumentException::class.java) {
            MultiHandler.parseOverlays(null, JSONArray(listOf("SystemUiOverlay.side")))
        }
    }

    @Test
    fun textInputAndLocalizationGoToTheHost() {
        // Text input reaches the host unparsed and is answered with the method name; the
        // localization call answers null here.
        MultiHandler(engine, 25).secondary = host
        MultiHandler(engine, 0)
        assertEquals(listOf("TextInput.show"), engine.call("flutter/textinput", "TextInput.show", null))
        assertNull(engine.call("flutter/localization", "Localization.getStringResource", null))
        // Builds the editing-state map, passing the -1 composing bounds through unchanged.
        val state = MultiHandler.toTextEditingMap("abc", 1, 2, -1, -1)
        assertEquals(mapOf("text" to "abc", "selectionBase" to 1, "selectionExtent" to 2, "composingBase" to -1, "composingExtent" to -1), state)
    }

    @Test
    fun processTextListsTheTextActivities() {
        val packageManager = RuntimeEnvironment.getApplication().packageManager
        MultiHandler(engine, packageManager)
        val none = engine.call("flutter/processtext", "ProcessText.queryTextActions", null, TextCallCodec.INSTANCE)
        // With no activity resolving the process-text intent, the text-encoded reply is a list
        // holding one empty object.
        assertEquals("[{}]", none.toString())

        val activity = ResolveInfo()
        activity.activityInfo = ActivityInfo()
        activity.activityInfo.name = "app.Translate"
        activity.activityInfo.packageName = "app"
        activity.nonLocalizedLabel = "Translate"
        // Registers one activity for plain-text ACTION_PROCESS_TEXT; the reply maps its class name
        // to its label.
        shadowOf(packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), activity)
        val actions = engine.call("flutter/processtext", "ProcessText.queryTextActions", null, TextCallCodec.INSTANCE)
        assertEquals("[{\"app.Translate\":\"Translate\"}]", actions.toString())
    }
}
