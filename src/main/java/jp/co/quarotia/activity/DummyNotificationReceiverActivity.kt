/*
 * Relays a notification tap. It builds an intent for MainActivity that carries the tapped intent's
 * extras. If the application is a QuarotiaFlutterApplication that reports a Flutter activity, it
 * also passes those extras to that activity. It then starts MainActivity and finishes itself.
 */
package jp.co.quarotia.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import jp.co.quarotia.QuarotiaFlutterApplication

/**
 * 通知からのextraをMainActivityへ渡して起動するActivity
 */
class DummyNotificationReceiverActivity: Activity() {
    companion object {
        const val TAG = "DummyNotificationReceiverActivity"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(this, MainActivity::class.java)
        // 通知からのextraをMainActivityへ渡す。
        if (this.intent.extras != null)
            // The null check above makes this non-null assertion hold; without extras,
            // MainActivity starts with a bare intent.
            intent.putExtras(this.intent.extras!!)

        // Flutter側のActivityが存在する場合はextraを渡して処理させる
        val app = this.application
        // A running Flutter activity also gets the extras, if any, directly. MainActivity is started
        // either way.
        if (app is QuarotiaFlutterApplication) {
            val flutterActivity = app.flutterActivity()
            if (flutterActivity == null) Log.d(TAG, "@@@ flutter Activity is none!!!!")
            else {
                Log.d(TAG, "@@@ +++ flutter Activity  Exists!!!!")
                this.intent.extras?.let { flutterActivity.handleNotificationExtras(it) }
            }
        }
        startActivity(intent)
        finish()
    }
}
