/*
 * Handles a received FCM token on the Growth Push path. The token is saved to PushPrefs and the
 * init state moves to initFCM. The activity then stores the user id and token pair, and
 * GrowthUserStore receives both values. Flutter is sent the token only when the application is an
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

/**
 * FCMトークン取得コールバック
 * トークン取得完了時のGrowth Push固有の処理を担当
 */
internal class GrowthPushTokenCallback(
    private val context: Context,
    private val activity: MainActivity,
    private val userId: String
) {
    /**
     * トークン取得成功時の処理
     */
    fun handleToken(result: TokenResult) {
        // The steps below all use this one token value in order; ReproTokenCallback repeats them
        // except for the initFCM state update and activity.storeToken.
        val growthToken = result.token
        Log.d(MainActivity.tag(), "@@@ initGrowthPush FCMトークン取得：$growthToken")

        // FCMトークンを保存
        PushPrefs.saveToken(context, growthToken)

        // 初期化状態を更新
        MainActivity.updateInitState(activity, MainActivity.InitStatus.initFCM)

        // userIdとtokenを保存する
        activity.storeToken(userId, growthToken)

        // GrowthUserStoreに値を格納
        GrowthUserStore.setFcmToken(growthToken)
        GrowthUserStore.setUserId(userId)

        // アプリケーション初期化後であればtokenをflutterへ通知する
        val appContext = activity.application
        // Flutter gets the token only when the application is initialized. A
        // non-QuarotiaFlutterApplication app never sends it.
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
