/*
 * Initializes Growth Push for a user and records the outcome in MainActivity's init state. When
 * the settings flag is on, the manager is initialized with userId and the SDK client is awaited so
 * its id can be logged. When the flag is off, that step is skipped, but the state still becomes
 * initComplete. Any Throwable from these steps sets initGPError and is passed to
 * activity.handleInitError.
 */
package jp.co.quarotia.activity

import android.util.Log
import c6.GrowthPushManager
import j8.GrowthPushSettings
import t5.GrowthSdk

internal class GrowthPushInitCoroutine(
    private val userId: String,
    private val activity: MainActivity
) {
    operator fun invoke() {
        try {
            // Growth Push設定からenableフラグを取得
            val enabled = GrowthPushSettings.isEnabled()

            if (enabled) {
                // 初期化
                val pushMgr = GrowthPushManager.instance()
                pushMgr.initialize(userId)

                // 初期化直後にclientを待って取得する
                val client = GrowthSdk.get().waitClient()
                val clientId = client.clientId()
                Log.d(MainActivity.tag(), "@@@ growth-beat:clientId is $clientId")
            } else {
                // enableフラグが無効の場合は初期化スキップ
                Log.d(MainActivity.tag(), "@@@ gp is disabled!")
            }

            // 初期化状態を更新
            MainActivity.updateInitState(activity, MainActivity.InitStatus.initComplete)
            Log.d(MainActivity.tag(), "@@@ start growth push completed")
        } catch (ise: Throwable) {
            Log.e(MainActivity.tag(), "error occured", ise)
            // エラー状態を更新
            MainActivity.updateInitState(activity, MainActivity.InitStatus.initGPError)
            // エラーハンドリング
            activity.handleInitError(ise)
        }
    }
}
