/*
 * Delivers deep links, notification taps and permission results to the app the way Android does
 * and checks what reaches Flutter. A receiver activity started with a link or tap finishes and
 * starts MainActivity. The test takes that started intent from the shadow application and passes
 * it to launch, so the cold start sees it in startApp. Later input goes to the running activity as
 * calls sent to Dart. Permission results restart location updates and report to Dart only for the
 * app's own request code.
 */
package jp.co.quarotia.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import f8.LocationService
import jp.co.quarotia.app
import jp.co.quarotia.idle
import jp.co.quarotia.jsApi
import jp.co.quarotia.launch
import jp.co.quarotia.sent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Deep links, notification taps and permission results, as Android delivers them. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    /**
     * The shadow application records each startActivity call; every call here takes the oldest one
     * not yet read, or null when none is left.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity

    @Test
    fun deepLinkStartsTheAppOrGoesToFlutter() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("quarotia://campaign?id=7"))
        // The manifest routes a VIEW intent with this custom scheme to DeeplinkReceiverActivity.
        assertEquals(DeeplinkReceiverActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        // The receiver finishes right after setup instead of staying on screen.
        assertTrue(Robolectric.buildActivity(DeeplinkReceiverActivity::class.java, link).setup().get().isFinishing)
        val activity = launch(nextStarted())
        // startApp reports the cold-start link once; a second call no longer has it.
        assertEquals("quarotia://campaign?id=7", activity.jsApi("startApp").getString("deeplink_params"))
        assertFalse(activity.jsApi("startApp").has("deeplink_params"))

        // With MainActivity running, a new link is sent to Dart as handleDeepLink and no activity
        // is started.
        Robolectric.buildActivity(DeeplinkReceiverActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("quarotia://news"))).setup()
        assertEquals(listOf(mapOf("params" to "quarotia://news")), activity.sent("handleDeepLink"))
        assertNull(nextStarted())
    }

    @Test
    fun notificationTapReachesFlutter() {
        val tap = Intent(app, DummyNotificationReceiverActivity::class.java)
            .putExtra("pushType", "2").putExtra("message", "Hello").putExtra("params", "{\"id\":3}")
        Robolectric.buildActivity(DummyNotificationReceiverActivity::class.java, tap).setup()
        val activity = launch(nextStarted())
        // server_push_message is a JSON string built from the tap's extras.
        val coldPush = JSONObject(activity.jsApi("startApp").getString("server_push_message"))
        assertEquals("2", coldPush.getString("pushType"))
        assertEquals("Hello", coldPush.getString("message"))

        Robolectric.buildActivity(DummyNotificationReceiverActivity::class.java, tap).setup()
        // A tap while the app runs goes to Dart as handleServerPush with all three extras, and
        // MainActivity is still started.
        assertEquals(listOf(mapOf("pushType" to "2", "message" to "Hello", "params" to "{\"id\":3}")), activity.sent("handleServerPush"))
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)

        // A tap with no extras sends nothing to Dart but still starts MainActivity.
        Robolectric.buildActivity(DummyNotificationReceiverActivity::class.java, Intent(app, DummyNotificationReceiverActivity::class.java)).setup()
        assertEquals(1, activity.sent("handleServerPush").size)
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
    }

    /**
     * Listeners registered with the shadow LocationManager, used to tell whether location updates
     * are running.
     */
    private val locationListeners
        get() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).locationUpdateListeners

    @Test
    fun permissionResultRestartsLocationAndTellsFlutter() {
        val activity = launch()
        val fine = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // When code 100 is denied, no location listener is registered, and the result codes are
        // sent to Dart under results.
        activity.onRequestPermissionsResult(100, fine, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue(locationListeners.isEmpty())
        assertEquals(listOf(mapOf("results" to listOf(PackageManager.PERMISSION_DENIED))), activity.sent("handleLocationStatus"))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(100, fine, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // On a grant, the job is set as soon as the result arrives, but the restart itself runs on
        // the main looper. After idle(500), LocationService is listening, a second status has gone
        // to Dart and the job is cleared.
        assertNotNull(MainActivity.job)
        idle(500)
        assertEquals(listOf(LocationService.get()), locationListeners)
        assertEquals(2, activity.sent("handleLocationStatus").size)
        assertNull(MainActivity.job)
    }

    @Test
    fun aibeaconRequestCodesOnlyRestartLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = launch()
        // Code 1 restarts location without a job and tells Dart nothing; idle(1000) gives the
        // restart time to run.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNull(MainActivity.job)
        idle(1000)
        assertEquals(listOf(LocationService.get()), locationListeners)
        assertTrue(activity.sent("handleLocationStatus").isEmpty())
    }
}
