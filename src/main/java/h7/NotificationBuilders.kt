package h7

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import jp.co.quarotia.R

/**
 * Notification builders on a given channel, or on the app's default channel (created here) when none is given.
 */
object NotificationBuilders {

    const val DEFAULT_CHANNEL = "default"

    fun createBuilder(context: Context?, channel: String?): NotificationCompat.Builder {
        val ctx = context!!
        if (channel == null) {
            NotificationManagerCompat.from(ctx).createNotificationChannel(
                NotificationChannelCompat.Builder(DEFAULT_CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                    .setName(ctx.getString(R.string.notice_default_channel)).build()
            )
        }
        return NotificationCompat.Builder(ctx, channel ?: DEFAULT_CHANNEL)
    }
}
