// Stand-in for the ProfilePassport SDK's notice receiver (the SDK cannot be had): the SDK sends a notice as
// an ordered broadcast, ACTION_NOTICE_WILL_PUSH (with the channel in EXTRA_CHANNEL, or none) before it is
// pushed and ACTION_NOTICE_DID_CLICK when it is tapped; this receiver turns it into a PPNotice, calls the
// app's noticeWillPush or noticeDidClick and answers its Boolean as the result code (RESULT_OK for true).
// When noticeWillPush answers true, it pushes the notice as the SDK does: a notification with its title and
// message and the app's push icon, on the channel handed to the app or else the app's default channel; its
// tap comes back to the app as ACTION_NOTICE_DID_CLICK with the notice's extras.
package jp.co.profilepassport.ppsdk.notice

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import h7.NotificationBuilders
import w2.Drawables

abstract class PPNoticeReceiver : BroadcastReceiver() {

    abstract fun noticeDidClick(context: Context?, notice: PPNotice): Boolean

    abstract fun noticeWillPush(context: Context?, notice: PPNotice, channel: String?): Boolean

    override fun onReceive(context: Context?, intent: Intent) {
        val notice = PPNotice(
            intent.getStringExtra(EXTRA_ID), intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_MESSAGE)
        )
        val handled = when (intent.action) {
            ACTION_NOTICE_WILL_PUSH -> intent.getStringExtra(EXTRA_CHANNEL).let { channel ->
                noticeWillPush(context, notice, channel).also { if (it && context != null) push(context, intent, notice, channel) }
            }
            ACTION_NOTICE_DID_CLICK -> noticeDidClick(context, notice)
            else -> return
        }
        resultCode = if (handled) Activity.RESULT_OK else Activity.RESULT_CANCELED
    }

    private fun push(context: Context, intent: Intent, notice: PPNotice, channel: String?) {
        val id = notice.noticeId.hashCode()
        val tap = Intent(ACTION_NOTICE_DID_CLICK).setPackage(context.packageName).putExtras(intent)
        val notification = NotificationBuilders.createBuilder(context, channel)
            .setSmallIcon(Drawables.push_ico).setContentTitle(notice.title).setContentText(notice.message)
            .setContentIntent(PendingIntent.getBroadcast(context, id, tap,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    companion object {
        const val ACTION_NOTICE_WILL_PUSH = "jp.co.profilepassport.ppsdk.action.NOTICE_WILL_PUSH"
        const val ACTION_NOTICE_DID_CLICK = "jp.co.profilepassport.ppsdk.action.NOTICE_DID_CLICK"
        const val EXTRA_ID = "notice_id"
        const val EXTRA_TITLE = "notice_title"
        const val EXTRA_MESSAGE = "notice_message"
        const val EXTRA_CHANNEL = "notice_channel"
    }
}
