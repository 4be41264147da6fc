/*
 * Handles a received FCM token on the Repro path. The token goes to PushPrefs and, together with
 * userId, to GrowthUserStore. Flutter is sent the token only when the application is an
 * initialized QuarotiaFlutterApplication.
 */
package jp.co.quarotia.activity

import android.content.Context
import android.util.Log
import f8.FlutterHost
import i7.PushPrefs
import j8.GrowthUserStore
import jp.co.quarotia.QuarotiaFlutterApplication
import q4.TokenResult

internal class ReproTokenCallback(
    private val context: Context,
    private val userId: String,
    private val activity: MainActivity
) {
    fun handleToken(result: TokenResult) {
        val growthToken = result.token
        Log.d(MainActivity.tag(), "@@@ initRepro FCMトークン取得：$growthToken")

        // FCMトークンを保存
        PushPrefs.saveToken(context, growthToken)

        // GrowthUserStoreに値を格納
        GrowthUserStore.setFcmToken(growthToken)
        GrowthUserStore.setUserId(userId)

        // アプリケーション初期化後であればtokenをflutterへ通知する
        val appContext = activity.application
        // If the application is not a QuarotiaFlutterApplication, neither branch runs and nothing
        // is logged or sent; unlike GrowthPushTokenCallback, no init state change or
        // activity.storeToken happens here.
        if (appContext is QuarotiaFlutterApplication) {
            if (appContext.isInitialized()) {
                Log.d(MainActivity.tag(), ">>> アプリケーション初期化後なのでtokenをflutterへ通知")
                FlutterHost.of(activity).sendToken(growthToken)
            } else {
                Log.d(MainActivity.tag(), ">>> アプリケーション初期化前なのでtokenをflutterへ通知しない")
            }
        }
    }
}
