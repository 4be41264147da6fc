/*
 * Answers the web side's start-up request with a JSON object of app settings, stored user data and
 * launch context, then runs the remaining start-up steps. executeAsync puts fixed fields at once,
 * then launches a coroutine on the main thread that polls the main activity's init status once a
 * second until it completes or fails. The coroutine reads preferences, read-ID lists, push and
 * deep-link data, and runs post-init work on the activity, the application object and
 * StartupManager. Only after that does it pass the result string to callbackAction; without a main
 * activity it reports an error instead.
 */
package app.logic

import android.content.Context
import android.os.Build
import android.util.Log

import base.AsyncLogic
import base.BaseLogic
import bridge.JsApiChannel
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.activity.MainActivity
import jp.co.quarotia.push.PushReceiver
import manager.LocationAuthManager
import manager.ReadIdManager
import manager.ReadIdType
import manager.StartupManager
import prefs.AppPreferences
import tracking.CustomerIdReporter
import tracking.CustomerIdTracker

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope

import org.json.JSONObject

/**
 *
 * アプリ起動時に各種起動処理を行うロジック(StartAppLogic)
 *
 */
class StartAppLogic : BaseLogic(), AsyncLogic {

    /**
     * 各種アプリ起動処理を行う。
     *
     * @param ctx            Context情報
     * @param params         JsAPIから受け取ったParameter
     * @param callbackAction WebView側にCallBack処理をする場合の情報
     */
    override fun executeAsync(ctx: Context, params: JSONObject?, callbackAction: JsApiChannel.Callback) {

        val result = createResult()

        // executeAsync returns right after launching the coroutine, so the caller gets the result
        // only through callbackAction.
        val activity = getMainActivity(ctx)
        if (activity != null) {

            result.put("guid", AppPreferences.loadGuid(activity.applicationContext))
            result.put("hasLocationAuth", LocationAuthManager.getInstance().hasLocationAuth())
            result.put("hasReceiveSrvPushAuth", PushAuthLogic.hasPushAuth(ctx))
            // These four values are fixed literals, not read from build config or preferences.
            result.put("flavor", "tw_prd")
            result.put("version", "2.1.6")
            result.put("defaultRegion", "tw")
            result.put("countryCode", "886")

            val pInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // From API 28, the long version code is used; older versions fall back to the int
            // field under the same key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                result.put("versionCode", pInfo.longVersionCode)
            } else {
                result.put("versionCode", pInfo.versionCode)
            }

            Log.d(TAG, "@@@ pInfo.productFlavors:$pInfo")

            GlobalScope.launch(Dispatchers.Main) {

                //      1. ステータス確認
                var needWait = true
                // Polling continues while the status is notInit or initFCM. For example, notInit,
                // notInit, initComplete gives two one-second waits and then isInitialized true.
                var isInitialized = false
                while (needWait) {
                    when (activity.getInitStatus()) {
                        // This branch waits and continues by itself, so it skips the shared delay
                        // below; each poll still waits one second.
                        MainActivity.InitStatus.notInit -> {
                            Log.d(TAG, "@@@ no init")
                            if (!needWait) {
                                break
                            }

                            delay(1000)
                            Log.d(TAG, "@@@ 初期化完了Wait...")
                            continue
                        }

                        MainActivity.InitStatus.initComplete -> {
                            needWait = false
                            isInitialized = true
                            Log.d(TAG, "@@@ init complete")
                        }

                        // initFCM leaves needWait true, so the loop keeps polling until a later
                        // status ends it.
                        MainActivity.InitStatus.initFCM -> {
                            Log.d(TAG, "@@@ initialized FCM")
                        }

                        // Each error status stops the wait with isInitialized left false, but
                        // start-up still continues below.
                        MainActivity.InitStatus.initFCMError -> {
                            Log.d(TAG, "@@@ FCM init error")
                            needWait = false
                        }

                        MainActivity.InitStatus.initGPError -> {
                            Log.d(TAG, "@@@ GP init error")
                            needWait = false
                        }


                        else -> {
                            Log.d(TAG, "@@@ Unknown stat init error:${activity}")
                            needWait = false
                        }
                    }// when end

                    if (!needWait) {
                        break
                    }

                    delay(1000)
                    Log.d(TAG, "@@@ 初期化完了Wait...")

                }// while end

                //      3. 共通情報取得
                result.put("isInitialized", isInitialized)
                // customerId starts empty and is replaced only in the isInitialized block below.
                result.put("customerId", "")
                result.put("lang", AppPreferences.loadLang(activity.applicationContext))
                result.put("local", AppPreferences.loadLocal(activity.applicationContext))
                val googleProjectNo = QuarotiaFlutterApplication.loadConfigValue(ctx, PushReceiver.googleProjectNoKey)
                Log.d(TAG, "@@@ json debug $googleProjectNo")


                val adults = AppPreferences.loadNumberAdultsSaved(activity.applicationContext)
                // Both stored counts are converted to Int before being put.
                result.put("adults", adults.toInt())
                val children = AppPreferences.loadNumberChildrenSaved(activity.applicationContext)
                result.put("children", children.toInt())

                // PUSH
                val gcmregid = AppPreferences.loadGcmRegId(activity.applicationContext)
                // A null registration ID is sent as an empty string, so the key is always present.
                if (gcmregid != null) {
                    result.put("gcmregid", gcmregid)
                } else {
                    result.put("gcmregid", "")
                }

                //      2. 保存済情報を取得
                val crmId = AppPreferences.loadCrmId(activity.applicationContext) ?: ""
                result.put("crmId", crmId)

                val mailConfirmed = AppPreferences.loadMailConfirmed(activity.applicationContext)
                result.put("mailConfirmed", mailConfirmed)

                // The ID is passed to the tracker and the reporter only when mail is confirmed and
                // the ID is non-empty; for example, a confirmed mail with crmId "" does nothing.
                if (mailConfirmed && crmId.isNotEmpty()) {
                    CustomerIdTracker.setCustomerId(crmId)
                    CustomerIdReporter.report(crmId)
                }

                //      2. userID/password情報を取得
                val userId = AppPreferences.loadUserId(activity.applicationContext) ?: ""
                result.put("userId", userId)
                val password = AppPreferences.loadPassword(activity.applicationContext) ?: ""
                result.put("password", password)
                //      3. 起動回数取得
                val firstRun = AppPreferences.loadIsFirstRun(activity.applicationContext)
                result.put("isFirstRun", firstRun)

                //      reinsアナウンスダイアログ表示フラグ
                val reinsAnnDlg = AppPreferences.isAnnounceReIns(activity.applicationContext)
                result.put("isReInsAnnDlg", reinsAnnDlg)
                //      一度でもログインしたフラグ
                val loginWhenOnce = AppPreferences.loadLoginWhenOnce(activity.applicationContext)
                result.put("loginWhenOnce", loginWhenOnce)
                //      レビュー機能のアラートを出したか
                result.put("isReviewAsked", AppPreferences.loadIsReviewAsked(ctx))
                val reservedSeatCount = AppPreferences.loadNumberTicketsCreated(ctx)
                result.put("reservedCnt", reservedSeatCount.toInt())
                // The region argument is the same literal as defaultRegion above.
                val lastUpdatePopupVersion = AppPreferences.loadLastUpdatePopupVersion(ctx, "tw")
                result.put("lastUpdatePopupVersion", lastUpdatePopupVersion)

                // PUSH通知起動確認
                val pushReceiveData = activity.getPushReceiveData()
                // When there is no push data or deep link, the key is left out entirely rather
                // than set to empty.
                if (pushReceiveData != null) {
                    Log.d(TAG, "@@@ サーバーPUSH通知起動検知")
                    result.put("server_push_message", pushReceiveData.toString())
                } else {
                    Log.d(TAG, "@@@ サーバーPUSH通知起動ではない")
                }

                //  DEEPLINK起動判定
                val deeplinkParam = activity.getDeeplinkParams()
                if (deeplinkParam != null) {
                    Log.d(TAG, "@@@ DEEPLINK起動検知")

                    result.put("deeplink_params", deeplinkParam)
                } else {
                    Log.d(TAG, "@@@ DEEPLINK起動ではない")
                }

                // ID管理（キャンペーン）
                val campaignReadData = ReadIdManager.loadReadIds(ctx, ReadIdType.Campaign)
                // Each list is stored as a JSON string under a flat dotted key. An empty list
                // gives "[]"; ids a and b give the string ["a","b"].
                if (campaignReadData.isEmpty()) {
                    result.put("readIdList.${ReadIdType.Campaign.key}", "[]")
                } else {
                    val campaignReadJSON = org.json.JSONArray(campaignReadData)
                    result.put("readIdList.${ReadIdType.Campaign.key}", campaignReadJSON.toString())
                }

                // ID管理（お知らせ）
                val announceReadData = ReadIdManager.loadReadIds(ctx, ReadIdType.Announcement)
                if (announceReadData.isEmpty()) {
                    result.put("readIdList.${ReadIdType.Announcement.key}", "[]")
                } else {
                    val announceReadJSON = org.json.JSONArray(announceReadData)
                    result.put("readIdList.${ReadIdType.Announcement.key}", announceReadJSON.toString())
                }


                //  初期化完了時は保存済の値で上書き
                if (isInitialized) {

                    //  保存済のCustomerIdを呼び出す
                    val savedCrmId = AppPreferences.loadCrmId(activity.applicationContext)
                    // Only after a completed init do non-empty saved values replace the defaults.
                    // A null or empty value leaves the earlier entry unchanged.
                    if (savedCrmId != null) {
                        if (savedCrmId.isNotEmpty()) {
                            result.put("customerId", savedCrmId)
                        }
                    }

                    val savedUserId = AppPreferences.loadUserId(activity.applicationContext)
                    if (savedUserId != null) {
                        if (savedUserId.isNotEmpty()) {
                            result.put("userId", savedUserId)
                        }
                    }

                    // Only this second password read is guarded. On an exception it is logged and
                    // the password put earlier stays.
                    try {
                        val savedPassword = AppPreferences.loadPassword(activity.applicationContext)
                        if (savedPassword != null) {
                            if (savedPassword.isNotEmpty()) {
                                result.put("password", savedPassword)
                            }
                        }
                    } catch (t: Throwable) {
                        Log.e(TAG, "error occured,", t)
                    }
                }

                // The beacon push flag is reset to false on every start, whatever
                // SetAIBeaconPushFlgLogic stored before.
                AppPreferences.saveAIBeaconPushFlg(ctx, false)

                // These steps run in order on the main thread before the callback, so the web side
                // hears of completion only after they return.
                QuarotiaFlutterApplication.onStartAppCompleted(ctx)

                activity.runPostInitTasks()
                activity.startPostInitServices()

                StartupManager.initialize(activity.application)
                StartupManager.register(ctx, activity)

                // The start-completed flag is set only when the application object is obtained.
                val flutterApp = getFlutterApplication(ctx)
                if (flutterApp != null) {
                    flutterApp.setStartCompleted(true)
                    Log.d(TAG, ">>> アプリケーション初期化処理完了")
                }

                setSuccess(result)
                Log.d(TAG, "@@@ completed StartApp")
                // An exception anywhere in this coroutine ends it before this line, so the
                // callback is not invoked.
                callbackAction.onResult(result.toString())
            }

        } else {
            result.put("guid", "")
            result.put("customerId", "")
            result.put("userId", "")
            result.put("password", "")
            result.put("isFirstRun", "")
            result.put("lang", "")
            result.put("local", "")
            result.put("readIdList." + ReadIdType.Announcement.key, "[]")
            result.put("readIdList." + ReadIdType.Campaign.key, "[]")

            // Without a main activity, no start-up work runs, and only this fixed message goes
            // through sendError.
            sendError("App初期化時Activity取得不可", callbackAction)
        }
    }

    companion object {
        val TAG = StartAppLogic::class.java.simpleName
    }
}
