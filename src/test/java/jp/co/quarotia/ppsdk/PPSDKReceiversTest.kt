/*
 * Checks, under Robolectric, that the app's PPSDKGeoReceiver and PPSDKNoticeReceiver take
 * ProfilePassport broadcasts, answer them with RESULT_OK and write the expected log lines, and
 * that a notice becomes a posted notification whose tap comes back as a click. Every broadcast
 * goes through send(), and the checks then read ShadowLog for each receiver's tag and the shadow
 * NotificationManager.
 */
package jp.co.quarotia.ppsdk

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import h7.NotificationBuilders
import jp.co.profilepassport.ppsdk.geo.PPGEOReceiver
import jp.co.profilepassport.ppsdk.notice.PPNoticeReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import w2.Drawables

@RunWith(RobolectricTestRunner::class)
class PPSDKReceiversTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Sends the broadcast as the SDK does (ordered, to this app) and answers its result code. */
    private fun send(intent: Intent): Int {
        var code = 0
        // The extra receiver runs last in the ordered broadcast and reads the code the earlier
        // receivers left. The initial code is RESULT_CANCELED, so a receiver that never sets a
        // code, or is never reached, reads as cancelled.
        app.sendOrderedBroadcast(intent.setPackage(app.packageName), null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, result: Intent) {
                code = resultCode
            }
        }, null, Activity.RESULT_CANCELED, null, null)
        // Delivery is queued on the main looper, so without idling here the receivers would not
        // have run yet and 0 would be returned.
        shadowOf(Looper.getMainLooper()).idle()
        return code
    }

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun geoEventsReachOnGeoEventAndAreAnsweredTrue() {
        // "unknown" stands for an event outside the three named values; it must still be answered
        // true.
        for (event in listOf("at", "inside", "left", "unknown")) {
            // The logs are cleared on each pass so that the assertion below sees only this event's
            // lines.
            ShadowLog.clear()
            val intent = Intent(PPGEOReceiver.ACTION_GEO_EVENT).putExtra(PPGEOReceiver.EXTRA_ID, "g1")
                .putExtra(PPGEOReceiver.EXTRA_NAME, "Station")
                .putStringArrayListExtra(PPGEOReceiver.EXTRA_TAGS, arrayListOf("east", "exit"))
                .putExtra(PPGEOReceiver.EXTRA_EVENT, event)
            assertEquals(Activity.RESULT_OK, send(intent))
            val told = listOf("ジオ検知(ジオID): g1", "ジオ検知(ジオ名): Station", "ジオ検知(ジオタグ情報): [east, exit]")
            // For "unknown" the receiver logs no event line, so only the three info lines are
            // expected.
            val eventLine = if (event == "unknown") listOf() else listOf("ジオ検知(ジオイベント:$event)")
            // The tags list is logged in List.toString form, so ["east", "exit"] appears as
            // "[east, exit]".
            assertEquals(told + eventLine, logs(PPSDKGeoReceiver.TAG))
        }
    }

    @Test
    fun noticesToPushArePostedOnTheirChannelAndTheirTapsReachNoticeDidClick() {
        val manager = app.getSystemService(NotificationManager::class.java)!!
        fun notice(id: String) = Intent(PPNoticeReceiver.ACTION_NOTICE_WILL_PUSH).putExtra(PPNoticeReceiver.EXTRA_ID, id)
            .putExtra(PPNoticeReceiver.EXTRA_TITLE, "Sale $id").putExtra(PPNoticeReceiver.EXTRA_MESSAGE, "Today")
        val told = "PPNotice(noticeId=n1, title=Sale n1, message=Today)"

        // This notice names channel c1, so the default channel must not be created yet; the next
        // notice has no channel and must create it.
        assertEquals(Activity.RESULT_OK, send(notice("n1").putExtra(PPNoticeReceiver.EXTRA_CHANNEL, "c1")))
        assertNull(manager.getNotificationChannel(NotificationBuilders.DEFAULT_CHANNEL))
        assertEquals(Activity.RESULT_OK, send(notice("n2")))
        assertNotNull(manager.getNotificationChannel(NotificationBuilders.DEFAULT_CHANNEL))
        val posted = shadowOf(manager).allNotifications
        assertEquals(listOf("c1" to "Sale n1", NotificationBuilders.DEFAULT_CHANNEL to "Sale n2"),
            posted.map { it.channelId to it.extras.getString(Notification.EXTRA_TITLE) })
        assertEquals(listOf("Today", "Today"), posted.map { it.extras.getString(Notification.EXTRA_TEXT) })
        // The app's push icon is set only on the notice posted with a channel.
        assertEquals(Drawables.push_ico, posted[0].smallIcon.resId)

        // The tap sends ACTION_NOTICE_DID_CLICK with n1's extras, and idling delivers it so that
        // noticeDidClick logs.
        posted[0].contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        // A notice without a channel logs "channel:null", and told.replace swaps n1 for n2 in both
        // the id and the title.
        assertEquals(
            listOf("noticeWillPush 通知受信:$told, channel:c1", "noticeWillPush 通知受信:${told.replace("n1", "n2")}, channel:null",
                "noticeDidClick 通知受信:$told"),
            logs(PPSDKNoticeReceiver.TAG)
        )
    }
}
