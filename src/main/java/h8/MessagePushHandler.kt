/*
 * Posts a notification for a push whose extras contain a message. The title is rpr_title, or the
 * app name when that is absent, and every extra rides along in the tap intent. It returns false
 * and posts nothing when the extras or the message are missing.
 */
package h8

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import h7.NotificationBuilders
import jp.co.quarotia.R
import jp.co.quarotia.activity.DummyNotificationReceiverActivity
import w2.Drawables

/** A push that carries only a message: a notification whose tap opens DummyNotificationReceiverActivity. */
class MessagePushHandler {

    fun handle(ctx: Context, intent: Intent): Boolean {
        val extras = intent.extras ?: return false
        val message = extras.getString("message") ?: return false
        // The millisecond clock cut to an Int is both the notification id and the PendingIntent
        // request code. Pushes at different moments therefore do not replace each other.
        val id = System.currentTimeMillis().toInt()
        val tap = Intent(ctx, DummyNotificationReceiverActivity::class.java).putExtras(extras)
        val notification = NotificationBuilders.createBuilder(ctx, null)
            .setSmallIcon(Drawables.push_ico)
            .setContentTitle(extras.getString("rpr_title") ?: ctx.getString(R.string.app_name))
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(ctx, id, tap, PendingIntent.FLAG_IMMUTABLE))
            .build()
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, notification)
        return true
    }
}
