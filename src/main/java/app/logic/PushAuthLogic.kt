package app.logic

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/** Whether the app may show server push notifications. */
object PushAuthLogic {
    fun hasPushAuth(ctx: Context) = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
}
