/*
 * These are helpers the JsAPI logics share. A result starts as a failure until setSuccess flips
 * it, and a logic can reach the application and its Flutter activity from any context.
 */
package base

import android.content.Context
import bridge.JsApiChannel
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.activity.MainActivity
import org.json.JSONObject

/** What the JsAPI logics share: their answer, {"success": true|false, ...}, and the app's parts. */
abstract class BaseLogic {
    fun createResult() = JSONObject().put("success", false)

    fun setSuccess(result: JSONObject): JSONObject = result.put("success", true)

    /**
     * The error answer is a failed result carrying a message field, sent through the callback as a
     * JSON string.
     */
    fun sendError(message: String, callback: JsApiChannel.Callback) =
        callback.onResult(createResult().put("message", message).toString())

    /**
     * When the application is not a QuarotiaFlutterApplication this gives null, and
     * getMainActivity then gives null too.
     */
    fun getFlutterApplication(ctx: Context) = ctx.applicationContext as? QuarotiaFlutterApplication

    fun getMainActivity(ctx: Context): MainActivity? = getFlutterApplication(ctx)?.flutterActivity()
}
