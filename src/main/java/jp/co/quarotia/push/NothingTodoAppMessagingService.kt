/*
 * Firebase Cloud Messaging service that logs each incoming message and reports it to Repro, and
 * stores each new registration token. On receipt it logs the header fields, hands the data map to
 * Repro, then logs the data and any notification title and body. A new token goes, in order, to
 * TokenStore for this service, to PushSettings with the application context, and to the Repro push
 * helper.
 */
package jp.co.quarotia.push

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import f8.TokenStore
import i7.PushSettings
import io.repro.android.Repro
import j8.ReproPush

/**
 * --< 概要 >--
 * FCMサービス。
 */

class NothingTodoAppMessagingService : FirebaseMessagingService() {

    companion object MessagingServiceCompanion {
        //ログタグ
        const val TAG = "NothingTodoAppMessagingService"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(
            TAG,
            "From: " + remoteMessage.from
                    + ",TO:" + remoteMessage.to
                    + ",id:" + "[" + remoteMessage.messageId + "]"
                    + ",type:" + remoteMessage.messageType
        )

        // This runs before any payload check, so Repro is told of every message, including one
        // with an empty data map.
        Repro.markPushNotificationReceived(this, remoteMessage.data)

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
        }
        Log.d(TAG, "Message data payload: [" + remoteMessage.data + "]")

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            // Runs only when the notification is non-null.
            Log.d(TAG, "Message Notification ${it.title}: ${it.body}")
        }
    }


    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        Log.d(TAG, "@@@ FirebaseMessagingService#onNewToken:$newToken")
        TokenStore.instance.forContext(this).saveToken(newToken)

        // Notificationサーバートークンを保存
        PushSettings.storeToken(applicationContext, newToken);

        ReproPush.helper.registerToken(newToken)

    }

}
