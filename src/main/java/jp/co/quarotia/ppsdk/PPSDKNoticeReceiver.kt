/*
 * Handles PPSDK notice callbacks: a tap is only logged, and before a notice is pushed, a
 * notification builder is made for the given channel and given the push icon. Both callbacks
 * return true whatever the input.
 */
package jp.co.quarotia.ppsdk

import android.content.Context
import android.util.Log
import h7.NotificationBuilders
import jp.co.profilepassport.ppsdk.notice.PPNotice
import jp.co.profilepassport.ppsdk.notice.PPNoticeReceiver
import w2.Drawables

/**
 * --< 概要 >--
 * PPSDK(通知)用のレシーバーです
 */
class PPSDKNoticeReceiver : PPNoticeReceiver() {

    /**
     * --< 概要 >--
     *  通知タップ後に呼ばれるメソッド。
     */
    override fun noticeDidClick(context: Context?, notice: PPNotice): Boolean {
        Log.d(TAG, "noticeDidClick 通知受信:" + notice)
        return true
    }

    /**
     * --< 概要 >--
     *  通知される前に呼ばれるメソッド。
     */
    override fun noticeWillPush(
        context: Context?,
        notice: PPNotice,
        channel: String?
    ): Boolean {
        Log.d(TAG, "noticeWillPush 通知受信:" + notice + ", channel:" + channel)

        // The context and channel are passed on as received, so either may be null at this call.
        val builder = NotificationBuilders.createBuilder(
            context,
            channel
        )

        //アイコンの設定
        builder.setSmallIcon(
            Drawables.push_ico
        )

        builder.build()

        return true
    }

    /**
     * --< 概要 >--
     *  static 値参照用アクセス
     */
    companion object NoticeReceiverCompanion {
        //ログタグ
        const val TAG = "PPSDKGeoEvent"

    }
}
