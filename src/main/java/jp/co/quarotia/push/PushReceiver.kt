/*
 * Broadcast receiver for remote pushes that filters, may rewrite and then dispatches each push.
 * onReceive dumps the extras and may add dummy deep-link fields when the debug switch allows. It
 * then rejects pushes whose sender differs from the configured project number, drops repeated
 * Repro receive IDs and offers the intent to every handler in the list. The message handler runs
 * only if none of them handled it and Repro settings are enabled, and any thrown error aborts the
 * broadcast.
 */
package jp.co.quarotia.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import g8.ConvertMode
import h8.HandlerFive
import h8.HandlerFour
import h8.HandlerOne
import h8.HandlerThree
import h8.HandlerTwo
import h8.MessagePushHandler
import i8.PushHandler
import j8.ReproDebug
import j8.ReproPush
import j8.ReproSettings
import jp.co.quarotia.QuarotiaFlutterApplication
import org.json.JSONObject
import w2.Strings

/**
 * --< 概要 >--
 *
 * リモート通知。
 */
class PushReceiver : BroadcastReceiver() {
    /**
     * 実装済み通知ハンドラ
     */
    val handlers: MutableList<PushHandler>
    /**
     * Fallback that is used only when no handler in the list accepted the push.
     */
    val messageHandler: MessagePushHandler

    init {
        // Handlers are called in this order, and onReceive calls each of them even after an
        // earlier one has returned true.
        handlers = ArrayList()
        handlers.add(HandlerOne())
        handlers.add(HandlerTwo())
        handlers.add(HandlerThree())
        handlers.add(HandlerFour())
        handlers.add(HandlerFive())
        messageHandler = MessagePushHandler()
    }

    /**
     * extrasからダミー電文挿入に必要なConvertModeを決定して返す。
     */
    fun determineConvertMode(modifiedExtras: Bundle): ConvertMode {
        var convertMode = ConvertMode.NoConvert
        if (null != modifiedExtras.getString("REPRO_DUMMY_DEEPLINK")) {
            convertMode = ConvertMode.ModeReproDummyDeepLink
        }
        return convertMode
    }

    /**
     * extrasをダミー値で拡張した結果を生成して返す。
     */
    fun buildDummyDeepLinkBundle(mode: ConvertMode, modifiedExtras: Bundle): Bundle {
        val ret = Bundle()
        // The result is always a fresh copy, so the caller's bundle is left unchanged whatever the
        // mode.
        ret.putAll(modifiedExtras)
        if (mode != ConvertMode.ModeReproDummyDeepLink) return ret

        // When the setting text is missing, the copy is returned as it is.
        val jsonSetting = ReproSettings.instance.getText(Strings.repro_push_deeplink_xxx) ?: return ret

        //extrasに入れる
        val bodyObj = JSONObject(jsonSetting)
        ret.putString("message", modifiedExtras.getString("gcm.notification.body", bodyObj.getString("rpr_body")))
        ret.putString("rpr_title", modifiedExtras.getString("gcm.notification.title", bodyObj.getString("rpr_title")))
        ret.putString("rpr_body", modifiedExtras.getString("gcm.notification.body", bodyObj.getString("rpr_body")))
        ret.putString("rpr_url", modifiedExtras.getString("REPRO_DUMMY_DEEPLINK", "exampleApp://login"))
        ret.putString("repro", bodyObj.getString("repro"))

        return ret
    }

    /**
     * ProjectNumber保存先キーゲッター
     */
    fun getProjectNumber(context: Context) = QuarotiaFlutterApplication.getConfigValue(context, googleProjectNoKey)

    /**
     * --< 概要 >--
     * 送信元を確認して、外部ＰＵＳＨ(よってサーバーからPUSHだけが対象)を受け付けるか判断
     *
     * 引数：コンテキスト、インテント
     * 戻り値：{void}
     */
    override fun onReceive(myContext: Context?, intent: Intent?) {
        Log.d(TAG, "/// start onReceive")
        try {
            //ログ出力・戻り値チェック
            if (myContext == null || intent == null || intent.extras == null) {
                Log.d(TAG, "///  intent is null")
                // A missing context, intent or extras ends processing here after the abort, before
                // any handler runs.
                abortBroadcast()
                return
            }

            //パケットエクストラ出力
            var modifiedExtras: Bundle = intent.extras!!
            // Logs each key and value, then the whole bundle; nothing is changed.
            run {
                val extras = intent.extras

                //出力
                for (key in extras!!.keySet()) {
                    val value = extras.get(key)
                    Log.d(TAG, "@@@ repro dump,[$key]:[$value]")
                }
                Log.d(TAG, "@@@ ===== repro dump,[$extras]")
            }

            var dummyInserted = false
            //デバッグかダミー挿入設定がありそうならやる
            val convertMode: ConvertMode = if (ReproDebug.instance.isDummyInsertEnabled()) {
                // Dummy insertion is considered only when the debug switch enables it; otherwise
                // the mode is NoConvert and the extras stay as received.
                determineConvertMode(modifiedExtras)
            } else {
                ConvertMode.NoConvert
            }
            if (convertMode != ConvertMode.NoConvert) {
                modifiedExtras = buildDummyDeepLinkBundle(convertMode, modifiedExtras)
                Log.d(TAG, "@@@ PUSH電文をダミー挿入実行")
                // Merges the rewritten extras back into the intent, so the intent later passed to
                // the Repro helper and to each handler carries the dummy fields.
                intent.putExtras(modifiedExtras)
                dummyInserted = true
            }
            Log.d(TAG, "@@@ ===== repro push 1")
            //extrasをmapにして設定
            val converted: String? = ReproSettings.instance.convert(modifiedExtras)
            // The converted string is only logged; a null result does not stop processing.
            if (converted == null) {
                Log.d(TAG, "convert failed@@@@@@@@@@@@@@@@@@@")
            } else {
                Log.d(TAG, "@@@@@@@@@@@@@@@@@@@")
                Log.d(TAG, converted)
                Log.d(TAG, "@@@@@@@@@@@@@@@@@@@")
            }

            Log.d(TAG, "@@@ ===== repro push 2")

            //外部PUSHはじく
            val pNoDefault = getProjectNumber(myContext.applicationContext)
            val pNoReceive = getProjectNumber(myContext)
            val from = intent.extras!!.getString("from")
            Log.d(TAG, " @@@ serverpush send from:$from, expect:$pNoDefault, $pNoReceive")
            // Only the value read through the application context decides acceptance, and the one
            // read through the receiving context is only logged. A sender that differs aborts the
            // broadcast.
            if (from != pNoDefault) {
                Log.d(TAG, " @@@ unknown server pushed:[$from]")
                abortBroadcast()
                return
            }

            //repro push
            val helper = ReproPush.helper
            // The ID check below applies only to Repro pushes without dummy insertion. A repeated
            // ID is still recorded, then the broadcast is aborted and processing ends.
            val receiveId = helper.getReceiveId(modifiedExtras)
            Log.d(TAG, "repro receive id:[$receiveId]")

            //repro_pushなら、受信済みチェック
            if (!(helper.isReproPush(modifiedExtras) && !dummyInserted)) {
            } else if (!helper.isNewReceiveId(modifiedExtras)) {
                Log.d(TAG, "@@@ repro 同じＩＤで受信したのでスキップ:$receiveId")
                helper.recordReceive(myContext, intent)
                abortBroadcast()
                return
            } else {
                Log.d(TAG, "@@@ repro はじめてのＩＤで受信したので処理:$receiveId")

                //receiveイベント送信
                if (!dummyInserted) {
                    helper.recordReceive(myContext, intent)
                }
            }

            //個別処理が可能なら、サーバPUSH通知
            var subDone = false
            // The broadcast is aborted only while QuarotiaFlutterApplication.current() is non-null.
            // Otherwise it continues to later receivers.
            for (handler in handlers) {
                // Any true result marks the push as handled, which keeps the message handler below
                // from running.
                if (handler.handle(myContext, intent)) {
                    if (QuarotiaFlutterApplication.current() != null) {
                        abortBroadcast()
                    }
                    subDone = true
                }
            }
            if (!subDone) {
                //PUSHメッセージ処理を動かす
                if (ReproSettings.instance.isEnabled(myContext)) {
                    // A false result only logs an error; there is no further fallback.
                    if (messageHandler.handle(myContext, intent)) {
                        if (QuarotiaFlutterApplication.current() != null) {
                            Log.d(TAG, "debug push メッセージ通知のみのサーバーPUSH")
                            abortBroadcast()
                        }
                        Log.d(TAG, "メッセージ通知のみのサーバーPUSH")
                    } else {
                        Log.e(TAG, "サーバーPUSH通知ハンドリング不能")
                    }
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "error occured", t)
            abortBroadcast()
        } finally {
            Log.d(TAG, "/// end onReceive")
        }
    }

    /**
     * --< 概要 >--
     * extrasをログ出力してサービスを参照する
     *
     * 引数：コンテキスト、インテント
     * 戻り値：{IBinder}
     */
    override fun peekService(myContext: Context?, service: Intent?): IBinder? {
        Log.d(TAG, "@/// start peekService()")
        if (service != null) {
            Log.d(TAG, "@///  service-action:" + service.action)
            if (service.extras != null) {
                val extras: Bundle = service.extras!!
                service.extras?.let {
                    for (key in it.keySet()) {
                        Log.d(TAG, "@/// extras[" + key + "]:" + extras.get(key))
                    }
                    if (it.keySet().isEmpty()) {
                        Log.d(TAG, "/// extras is empty")
                    }
                }
            } else {
                Log.d(TAG, "@///  extras is null")
            }
        } else {
            Log.d(TAG, "@///  intent is null")
        }
        Log.d(TAG, "/// end peekService()")
        // After logging the action and extras, the result comes unchanged from the base class.
        return super.peekService(myContext, service)
    }

    /**
     * --< 概要 >--
     * static 値参照用アクセス
     */
    companion object PushReceiverCompanion {

        /**
         * google_project_noのキー
         */
        val googleProjectNoKey: String = "google_project_no"

        val growthBeatAppIdKey: String = "growth_beat_app_id"

        val growthBeatCredIdKey: String = "growth_beat_cred_id"

        //ログタグ
        const val TAG = "PushReceiver"

    }
}
