/*
 * Tests the app's FCM handling under Robolectric: PushReceiver as an ordered broadcast receiver,
 * and NothingTodoAppMessagingService. A lower-priority receiver counts each push that PushReceiver
 * let through, so push() tells a pass from an abort. The tests cover the sender check, repeated
 * Repro pushes, typed pushes sent to a running activity, notifications that depend on the app's
 * settings, and the forwarding of tokens and messages to AppPreferences and the Repro stub.
 */
package jp.co.quarotia.push

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import io.repro.android.Repro
import jp.co.quarotia.activity.DummyNotificationReceiverActivity
import jp.co.quarotia.app
import jp.co.quarotia.idle
import jp.co.quarotia.launch
import jp.co.quarotia.sent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import prefs.AppPreferences

/** Server pushes as FCM delivers them (an ordered broadcast to PushReceiver), and the FCM service. */
@RunWith(RobolectricTestRunner::class)
class PushReceiverTest {
    /**
     * This is a running count of pushes that reached the later receiver, compared before and after
     * each push.
     */
    private var passedOn = 0

    @Before
    fun listenAfterPushReceiver() {
        val later = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                passedOn++
            }
        }
        // Priority -1 orders this receiver after default-priority (0) receivers such as
        // PushReceiver, so it runs only when the broadcast was not aborted. Android 14 requires an
        // export flag for receivers registered at runtime.
        app.registerReceiver(later, IntentFilter(RECEIVE).apply { priority = -1 }, Context.RECEIVER_EXPORTED)
    }

    /** Sends a push from the app's sender; true when PushReceiver let it go on (did not abort it). */
    private fun push(vararg extras: Pair<String, String>): Boolean {
        val before = passedOn
        // The sender is set first, so a "from" pair in the extras replaces it, as the "999" case
        // does.
        val intent = Intent(RECEIVE).putExtra("from", "100000000001")
        extras.forEach { intent.putExtra(it.first, it.second) }
        app.sendOrderedBroadcast(intent, null)
        idle()
        // The count only grows within a test, so a pass is detected as a rise from the value taken
        // before sending.
        return passedOn > before
    }

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun onlyTheAppsSenderIsTaken() {
        assertFalse(push("from" to "999"))
        // The same push with the default sender does pass, which shows that only the sender
        // decided the case above.
        assertTrue(push("message" to "hi"))
    }

    @Test
    fun aSeenReproPushIsSkipped() {
        assertTrue(push("repro" to "r-1"))
        // The repeated id is aborted, yet Repro is given both copies: its list holds two entries
        // with "r-1".
        assertFalse(push("repro" to "r-1"))
        assertEquals(2, Repro.receivedPushes.count { it["repro"] == "r-1" })
    }

    @Test
    fun typedPushesGoToTheRunningApp() {
        // With no activity running, a typed push passes on; once the app is launched, each of
        // types 1 to 5 is aborted and handed to the activity as handleServerPush with all three
        // extras.
        assertTrue(push("pushType" to "1", "message" to "idle"))
        val activity = launch()
        for (type in 1..5) assertFalse(push("pushType" to "$type", "message" to "m$type", "params" to "{}"))
        assertEquals((1..5).map { mapOf("pushType" to "$it", "message" to "m$it", "params" to "{}") }, activity.sent("handleServerPush"))
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun aMessagePushWithReproOnIsNotified() {
        // Without repro_enabled, a message push posts no notification.
        push("message" to "Sale")
        assertTrue(notifications.isEmpty())
        app.settings.setProperty("repro_enabled", "true")
        push("message" to "Sale")
        val notification = notifications.single()
        assertEquals("Sale", shadowOf(notification).contentText)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(DummyNotificationReceiverActivity::class.java.name, tap.component!!.className)
        assertEquals("Sale", tap.getStringExtra("message"))
    }

    @Test
    fun dummyInsertFillsTheReproDeepLink() {
        app.settings.setProperty("repro_enabled", "true")
        app.settings.setProperty("repro_dummy_insert", "true")
        // With dummy insert on, a push carrying only the deep link gets the title "Repro", the
        // message "Dummy push", rpr_url and the repro id "repro-dummy" filled in.
        push("REPRO_DUMMY_DEEPLINK" to "quarotia://sale")
        val notification = notifications.single()
        assertEquals("Repro", shadowOf(notification).contentTitle)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals("Dummy push", tap.getStringExtra("message"))
        assertEquals("quarotia://sale", tap.getStringExtra("rpr_url"))
        assertEquals("repro-dummy", tap.getStringExtra("repro"))
    }

    @Test
    fun peekServiceLogsTheExtras() {
        // peekService is called directly, with no broadcast, and logs each extra as "@///
        // extras[key]:value".
        PushReceiver().peekService(app, Intent("x").putExtra("k", "v"))
        assertTrue(ShadowLog.getLogsForTag(PushReceiver.TAG).any { it.msg == "@/// extras[k]:v" })
    }

    @Test
    fun fcmTokenAndMessagesReachTheAppAndRepro() {
        val service = Robolectric.buildService(NothingTodoAppMessagingService::class.java).create().get()
        service.onNewToken("fcm-1")
        assertEquals("fcm-1", AppPreferences.loadGcmRegId(app))
        assertEquals("fcm-1", Repro.pushToken)

        val message = Bundle()
        // The gcm.n.* keys give the RemoteMessage a notification part (title T, body B). As the
        // assertion shows, only the plain key k reaches Repro as data.
        for ((key, value) in listOf("gcm.n.e" to "1", "gcm.n.title" to "T", "gcm.n.body" to "B", "k" to "v")) message.putString(key, value)
        service.onMessageReceived(RemoteMessage(message))
        assertEquals(mapOf("k" to "v"), Repro.receivedPushes.last())
        assertTrue(ShadowLog.getLogsForTag(NothingTodoAppMessagingService.TAG).any { it.msg == "Message Notification T: B" })
    }

    private companion object {
        /**
         * This is the action FCM uses to deliver a message as a broadcast.
         */
        const val RECEIVE = "com.google.android.c2dm.intent.RECEIVE"
    }
}
