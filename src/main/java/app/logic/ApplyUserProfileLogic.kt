/*
 * Converts a user profile received from the JS API from JSON to a map and passes it to
 * SendCustomerIdToGPAction.applyProfiles.
 */
package app.logic

import android.content.Context

import base.BaseLogic
import base.SyncLogic
import tracking.JsonUtil
import tracking.SendCustomerIdToGPAction

import org.json.JSONObject

/**
 *
 * JsAPIから受け取ったユーザープロファイルを反映する処理(ApplyUserProfileLogic)
 *
 */
class ApplyUserProfileLogic : BaseLogic(), SyncLogic {

    /**
     * JsAPIから受け取ったユーザープロファイルを反映する
     *
     */
    override fun execute(ctx: Context, params: JSONObject?): JSONObject {

        val result = createResult()
        if (params != null) {
            when (val profileMap = JsonUtil.toMap(params)) {
                null -> {}

                else -> {
                    SendCustomerIdToGPAction.applyProfiles(profileMap)
                }
            }

        }
        // Success is reported even when params are null or JsonUtil.toMap yields null, in which
        // case nothing is applied.
        return setSuccess(result)
    }


    companion object {
        val TAG = ApplyUserProfileLogic::class.java.simpleName
    }
}
