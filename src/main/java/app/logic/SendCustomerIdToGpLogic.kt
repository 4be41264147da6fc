/*
 * Takes a customer ID from a JS API call, stores it in preferences when asked, and sends it
 * together with an optional profile map through SendCustomerIdToGPAction.send. The result is
 * marked successful only when params and customerId are both present and nothing throws. In every
 * other case the problem is logged and the unmarked result is returned.
 */
package app.logic

import android.content.Context
import android.util.Log

import base.BaseLogic
import base.SyncLogic
import prefs.AppPreferences
import tracking.JsonUtil
import tracking.SendCustomerIdToGPAction

import org.json.JSONObject

/**
 *
 * JsAPIから受け取ったカスタマーIDを保存し、プロファイルと共に送信する処理(SendCustomerId2GPLogic)
 *
 */
class SendCustomerIdToGpLogic : BaseLogic(), SyncLogic {

    /**
     * JsAPIから受け取ったカスタマーIDを送信する
     *
     */
    override fun execute(ctx: Context, params: JSONObject?): JSONObject {

        val result = createResult()
        try {
            if (params != null) {

                // A missing save key counts as false, so the ID is sent but not stored.
                val isSave = if (params.has("save")) {
                    params.getBoolean("save")
                } else {
                    false
                }
                if (params.has("customerId")) {
                    val customerId = params.getString("customerId")
                    if (isSave) {
                        AppPreferences.saveCustomerId(ctx, customerId)
                        Log.d(TAG, "@@@ store customerid:${customerId}")
                    }


                    val profileMap = if (params.has("profiles")) {
                        // If profiles is not a JSON object, this cast throws. The catch below logs
                        // it, so the ID is not sent.
                        val json = params.get("profiles") as JSONObject
                        JsonUtil.toMap(json)
                    } else {
                        null
                    }

                    // profileMap is null when profiles is absent, so send receives the customer ID
                    // alone.
                    SendCustomerIdToGPAction.send(customerId, profileMap)

                    setSuccess(result)
                } else {
                    Log.e(TAG, "no parameter founds, $TAG...")
                }
            } else {
                Log.e(TAG, "no parameters exists, $TAG...")
            }
        } catch (t: Throwable) {
            Log.e(TAG, "error occured,", t)
        }
        return result
    }

    companion object {
        val TAG = "SendCustomerId2GPLogic"
    }
}
