/*
 * Handles Dart's calls on the jsapi channel. The method name picks a logic factory, and each call
 * builds a fresh logic. The logic's JSON answer goes back as a string: at once for a SyncLogic, or
 * later through Callback for an AsyncLogic.
 */
package bridge

import android.content.Context
import app.logic.ApplyEnvParamsLogic
import app.logic.ApplyUserProfileLogic
import app.logic.SendCustomerIdToGpLogic
import app.logic.SetAIBeaconPushFlgLogic
import app.logic.StartAppLogic
import base.AsyncLogic
import base.SyncLogic
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * The JsAPI: Dart calls a logic by name with a JSON string of parameters and gets its JSON answer as a string.
 */
class JsApiChannel(private val ctx: Context) : MethodChannel.MethodCallHandler {

    fun interface Callback {
        fun onResult(result: String)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A null or non-string argument gives null params. A string that is not valid JSON makes
        // the JSONObject constructor throw.
        val params = (call.arguments as? String)?.let { JSONObject(it) }
        // An unknown method name, or a logic that is neither SyncLogic nor AsyncLogic, gets
        // notImplemented.
        when (val logic = LOGICS[call.method]?.invoke()) {
            is SyncLogic -> result.success(logic.execute(ctx, params).toString())
            is AsyncLogic -> logic.executeAsync(ctx, params) { result.success(it) }
            else -> result.notImplemented()
        }
    }

    companion object {
        const val NAME = "jp.co.quarotia/jsapi"

        /**
         * Each entry is a constructor reference, so every call gets a new instance. A new JsAPI
         * method name needs an entry here.
         */
        private val LOGICS: Map<String, () -> Any> = mapOf(
            "startApp" to ::StartAppLogic,
            "applyEnvParams" to ::ApplyEnvParamsLogic,
            "applyUserProfile" to ::ApplyUserProfileLogic,
            "sendCustomerIdToGp" to ::SendCustomerIdToGpLogic,
            "setAIBeaconPushFlg" to ::SetAIBeaconPushFlgLogic,
        )
    }
}
