/*
 * Forwards a server push to Flutter as the "handleServerPush" channel method, with pushType,
 * message and params in the map; nothing is sent when channel() returns null.
 */
package jp.co.quarotia.activity

import f8.FlutterHost
import i8.ServerPushMessage
import org.json.JSONObject

internal class ServerPushCoroutine(
    private val pushMessage: ServerPushMessage,
    private val message: String?,
    private val params: JSONObject?,
    private val activity: MainActivity,
) {
    operator fun invoke() {
        val data: MutableMap<String, Any?> = LinkedHashMap()
        data["pushType"] = pushMessage.pushType()
        data["message"] = message
        // A null params becomes the text "null" through Kotlin's nullable toString.
        data["params"] = params.toString()
        FlutterHost.of(activity).channel()?.invokeMethod("handleServerPush", data)
    }
}
