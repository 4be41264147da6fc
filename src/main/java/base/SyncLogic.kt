package base

import android.content.Context
import org.json.JSONObject

/** A JsAPI logic that answers at once. */
interface SyncLogic {
    fun execute(ctx: Context, params: JSONObject?): JSONObject
}
