/*
 * Receives deep links without staying open: whichever onCreate overload runs, it logs the intent's
 * data URI, hands itself to DeeplinkHandler.handle and then finishes immediately.
 */
package jp.co.quarotia.activity

import a8.DeeplinkHandler
import android.app.Activity
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log

/**
 * ディープリンクを受け取るための Activity。
 *
 * 受け取った Intent をログに出し、DeeplinkHandler に処理を渡して終了する。
 *
 * @see DeeplinkHandler
 */
class DeeplinkReceiverActivity : Activity() {

    companion object {
        const val TAG = "DeeplinkReceiverActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent()
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        handleIntent()
    }

    /**
     * Called after super.onCreate in both overloads; a null intent is only logged, and
     * DeeplinkHandler.handle still runs before finish().
     */
    fun handleIntent() {
        val intent = this.intent
        if (intent != null) {
            Log.d(TAG, "@@@ intent exists:[${intent.data}]")
        } else {
            Log.d(TAG, "@@@ intent is null")
        }

        DeeplinkHandler.handle(this)
        finish()
    }
}
