/*
 * Routes an activity's incoming deep link after asking the application for a running Flutter
 * activity. The link's data string is passed on unchanged on both routes.
 */
package a8

import android.app.Activity
import android.content.Intent
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.activity.DeepLinkCoroutine
import jp.co.quarotia.activity.MainActivity

/** A deep link goes to Flutter while MainActivity runs; otherwise MainActivity starts with it. */
object DeeplinkHandler {
    fun handle(activity: Activity) {
        // With no intent, or an intent without data, the call ends and does nothing.
        val params = activity.intent?.dataString ?: return
        // The as? cast gives null when the application is not a QuarotiaFlutterApplication, and
        // that case takes the startActivity branch.
        val mainActivity = (activity.application as? QuarotiaFlutterApplication)?.flutterActivity()
        if (mainActivity != null) {
            DeepLinkCoroutine(params, mainActivity)()
        } else {
            activity.startActivity(Intent(activity, MainActivity::class.java).putExtra(MainActivity.EXTRA_DEEPLINK, params))
        }
    }
}
