/*
 * Stores the beacon push flag requested by a JS API call and re-registers the application object
 * as the beacon manager's listener. If the application reports the beacon feature as disabled, the
 * flag is forced to false and success is returned without touching the manager. Null params or any
 * exception leave the result unmarked, and the error is logged.
 */
package app.logic

import android.content.Context
import android.util.Log

import base.BaseLogic
import base.SyncLogic
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager
import jp.co.quarotia.QuarotiaFlutterApplication
import prefs.AppPreferences

import org.json.JSONObject

/**
 * AIBeaconのPUSHフラグを保存し、リスナーを再設定する処理(SetAIBeaconPushFlgLogic)
 *
 */
class SetAIBeaconPushFlgLogic : BaseLogic(), SyncLogic {

    /**
     * AIBeaconのPUSHフラグを保存し、リスナーを再設定する
     *
     */
    override fun execute(ctx: Context, params: JSONObject?): JSONObject {

        val result = createResult()
        try {
            if (params != null) {

                //判断是否支持AIBeacon
                if (!QuarotiaFlutterApplication.isAIBeaconEnabled()) {
                    Log.d(TAG, "not enable AIbeacon")
                    //設定されたフラグを保存
                    AppPreferences.saveAIBeaconPushFlg(ctx, false)
                    setSuccess(result)
                    return result
                }


                // Only the string "1" turns push on. A missing key, "0" or any other value stores
                // false.
                var isAbeaconPush = false
                if (params.has("aibeaconPush")) {
                    val push = params.getString("aibeaconPush")
                    if (push == "1") {
                        isAbeaconPush = true
                    }
                }

                Log.d(TAG, "saveAIbeacon Flg, $isAbeaconPush")

                //設定されたフラグを保存
                AppPreferences.saveAIBeaconPushFlg(ctx, isAbeaconPush)


                // AI_beaconに再設定
                val application = getFlutterApplication(ctx)

                // The flag is only persisted, not handed to the manager. Re-registering the
                // listener is the only call made on the manager here.
                AIBeaconManager.sharedInstance().setListener(application)
                Log.d(TAG, "AIbeacon setListener, $isAbeaconPush")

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
        val TAG = SetAIBeaconPushFlgLogic::class.java.simpleName
    }
}
