/*
 * Writes the parameters of a JS API call to the debug log. The result is marked successful only
 * when parameters are present. On null parameters or an exception, the error is logged and the
 * unmarked result is returned.
 */
package app.logic

import android.content.Context
import android.util.Log

import base.BaseLogic
import base.SyncLogic

import org.json.JSONObject

/**
 * JsAPIから受け取った環境設定をログに出力する。
 */
class ApplyEnvParamsLogic : BaseLogic(), SyncLogic {
    override fun execute(ctx: Context, params: JSONObject?): JSONObject {
        val result = createResult()
        try {
            if (params != null) {
                Log.d(TAG, "@@@ applyed enb setting:$params")
                setSuccess(result)
            } else {
                Log.e(TAG, "no parameters exists, $TAG...")
            }
        } catch (t: Throwable) {
            Log.e(TAG, "error occured,", t)
        }
        return result
    }

    companion object {
        val TAG = ApplyEnvParamsLogic::class.java.simpleName
    }
}
