package i8

import android.content.Context
import android.content.Intent
import jp.co.quarotia.QuarotiaFlutterApplication

/**
 * Takes the server pushes of one type: while MainActivity runs they go to it (Flutter's handleServerPush);
 * otherwise the push is left to the system's notification.
 */
abstract class PushHandler(private val pushType: String) {

    /** True when the push is of this handler's type. */
    fun handle(ctx: Context, intent: Intent): Boolean {
        val extras = intent.extras ?: return false
        if (ServerPushMessage(extras).pushType() != pushType) return false
        QuarotiaFlutterApplication.current()?.flutterActivity()?.handleNotificationExtras(extras)
        return true
    }
}
