package base

import android.content.Context
import bridge.JsApiChannel
import org.json.JSONObject

/** A JsAPI logic that answers later, through the callback. */
interface AsyncLogic {
    fun executeAsync(ctx: Context, params: JSONObject?, callbackAction: JsApiChannel.Callback)
}
