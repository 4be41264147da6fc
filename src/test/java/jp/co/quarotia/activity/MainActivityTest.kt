/*
 * Launches MainActivity through the Host helpers and checks its init and the JsAPI logics that
 * Dart calls. It covers the init status when push init succeeds, fails or is switched off; the
 * fields of the startApp answer; env params, profile tags and customer ids passed to the
 * growthPush manager; the AIBeacon push flag; and push tokens. Tests set app.settings properties
 * and preferences before launch because init reads them then. Results are read back from the
 * manager's recorded userId, tags, events and token, and from the calls sent to Dart.
 */
package jp.co.quarotia.activity

import android.Manifest
import android.bluetooth.BluetoothAdapter
import app.logic.StartAppLogic
import c6.GrowthPushManager
import i7.PushSettings
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager
import jp.co.bradavio.AIBeaconSDK.AINotificationWindow
import jp.co.quarotia.activity.MainActivity.InitStatus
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
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prefs.AppPreferences
import q4.TokenResult
import t5.GrowthSdk

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Shared manager instance whose recorded userId, tags, events and token the tests read back.
     */
    private val growthPush = GrowthPushManager.instance()

    @Test
    fun startInitializesGrowthPush() {
        // Clearing the client means the client id checked below must come from one created during
        // this launch.
        GrowthSdk.get().setClient(null)
        val activity = launch()
        // The application keeps the launched activity as its Flutter activity.
        assertSame(activity, app.flutterActivity())
        assertEquals(InitStatus.initComplete, activity.getInitStatus())
        assertTrue(GrowthSdk.get().waitClient().clientId().isNotEmpty())
        // The push user id is the guid the app stored.
        assertEquals(AppPreferences.loadGuid(app), growthPush.userId)
    }

    @Test
    fun growthPushInitErrorIsHandled() {
        // An empty credential id makes init fail with initGPError. The error text goes to Dart as
        // handleInitError, and startApp reports that the app is not initialized.
        app.settings.setProperty("growth_beat_cred_id", "")
        val activity = launch()
        assertEquals(InitStatus.initGPError, activity.getInitStatus())
        assertTrue(activity.sent("handleInitError").single().toString().contains("no application id or credential"))
        assertFalse(activity.jsApi("startApp").getBoolean("isInitialized"))
    }

    @Test
    fun growthPushOffSkipsItsInit() {
        // With push switched off, its init is skipped, so the empty credential no longer matters
        // and init completes.
        app.settings.setProperty("growth_push_enabled", "false")
        app.settings.setProperty("growth_beat_cred_id", "")
        assertEquals(InitStatus.initComplete, launch().getInitStatus())
    }

    @Test
    fun startAppAnswersOnceInitialized() {
        // These grants make hasLocationAuth true and let beacon monitoring start its scan.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN)
        app.settings.setProperty("aibeacon_api_base_url", "http://localhost:18080")
        // A string set under "campaign" in the read_ids preferences comes back as a JSON array
        // string under readIdList.campaign; the announcement entry, with nothing stored, comes
        // back as "[]".
        app.getSharedPreferences("read_ids", 0).edit().putStringSet("campaign", setOf("c1")).commit()
        val activity = launch()
        val answer = activity.jsApi("startApp")
        assertTrue(answer.getBoolean("success") && answer.getBoolean("isInitialized") && answer.getBoolean("hasLocationAuth"))
        assertEquals(AppPreferences.loadGuid(app), answer.getString("guid"))
        assertEquals("2.1.6", answer.getString("version"))
        assertEquals(216, answer.getInt("versionCode"))
        assertEquals("[\"c1\"]", answer.getString("readIdList.campaign"))
        assertEquals("[]", answer.getString("readIdList.announcement"))
        assertTrue(answer.getBoolean("isFirstRun"))
        assertTrue(app.isInitialized())
        // The AIBeacon SDK started with the settings, then beacon monitoring: a BLE scan.
        assertEquals("quarotia", AIBeaconManager.sharedInstance().appId)
        assertEquals("http://localhost:18080", AIBeaconManager.sharedInstance().apiBaseUrl)
        // Starting the scan waits on the main looper, so idle runs it before the scanner is
        // checked.
        idle()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).activeScans.size)
        // isFirstRun is true only on the first startApp.
        assertFalse(activity.jsApi("startApp").getBoolean("isFirstRun"))
    }

    @Test
    fun startAppWithoutMainActivityAnswersAnError() {
        var answer: String? = null
        // Without a launched MainActivity, the logic calls back before executeAsync returns, with
        // success false.
        StartAppLogic().executeAsync(app, null) { answer = it }
        assertFalse(JSONObject(answer!!).getBoolean("success"))
    }

    @Test
    fun applyEnvParamsNeedsParams() {
        val activity = launch()
        // applyEnvParams succeeds with params and fails without them, and a method the channel
        // does not know is answered as notImplemented.
        assertTrue(activity.jsApi("applyEnvParams", "{\"env\":\"stg\"}").getBoolean("success"))
        assertFalse(activity.jsApi("applyEnvParams").getBoolean("success"))
        assertTrue(activity.jsApi("unknown").getBoolean("notImplemented"))
    }

    @Test
    fun applyUserProfileTagsTheUser() {
        // The numeric age is stored as the string "30" in the tags.
        launch().jsApi("applyUserProfile", "{\"gender\":\"f\",\"age\":30}")
        assertEquals("f", growthPush.tags["gender"])
        assertEquals("30", growthPush.tags["age"])
    }

    @Test
    fun sendCustomerIdToGp() {
        val activity = launch()
        // customerId becomes the CustomerId tag, every profiles entry becomes its own tag, and a
        // CustomerId=C42 event is recorded. With save true, startApp later returns the id under
        // both crmId and customerId.
        val params = "{\"customerId\":\"C42\",\"save\":true,\"profiles\":{\"rank\":\"gold\"}}"
        assertTrue(activity.jsApi("sendCustomerIdToGp", params).getBoolean("success"))
        assertEquals("C42", growthPush.tags["CustomerId"])
        assertEquals("gold", growthPush.tags["rank"])
        assertEquals("CustomerId=C42", growthPush.events.last())
        val answer = activity.jsApi("startApp")
        assertEquals("C42", answer.getString("crmId"))
        assertEquals("C42", answer.getString("customerId"))
        // A call without customerId fails.
        assertFalse(activity.jsApi("sendCustomerIdToGp", "{\"save\":true}").getBoolean("success"))
    }

    @Test
    fun setAIBeaconPushFlgShowsContactsWhenOn() {
        val activity = launch()
        activity.jsApi("startApp")
        // An iBeacon frame: length, type 0xFF, company 0x004C, type 0x02, length 0x15, UUID, major, minor, power.
        val frame = byteArrayOf(0x1A, 0xFF.toByte(), 0x4C, 0, 0x02, 0x15) + ByteArray(16) { it.toByte() } +
            byteArrayOf(0, 1, 0, 2, 0xC5.toByte())
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // With the flag set to "1" and saved, a beacon result starts AINotificationWindow, whose
        // message contains the frame's major and minor as ":1:2".
        assertTrue(activity.jsApi("setAIBeaconPushFlg", "{\"aibeaconPush\":\"1\"}").getBoolean("success"))
        assertTrue(AppPreferences.loadAIBeaconPushFlg(app))
        AIBeaconManager.sharedInstance().bleScanResult(device, -60, frame)
        val window = shadowOf(app).nextStartedActivity
        assertEquals(AINotificationWindow::class.java.name, window.component!!.className)
        assertTrue(window.getStringExtra("message")!!.contains(":1:2"))

        // With the flag set to "0", the same beacon starts no window.
        activity.jsApi("setAIBeaconPushFlg", "{\"aibeaconPush\":\"0\"}")
        AIBeaconManager.sharedInstance().bleScanResult(device, -60, frame)
        assertNull(shadowOf(app).nextStartedActivity)

        // With aibeacon_enabled false, a request for "1" still succeeds but the saved flag becomes
        // false, overriding the true stored just before.
        app.settings.setProperty("aibeacon_enabled", "false")
        AppPreferences.saveAIBeaconPushFlg(app, true)
        assertTrue(activity.jsApi("setAIBeaconPushFlg", "{\"aibeaconPush\":\"1\"}").getBoolean("success"))
        assertFalse(AppPreferences.loadAIBeaconPushFlg(app))
    }

    @Test
    fun theHeldTokenReachesFlutterOnlyOnceInitialized() {
        // A token stored before launch is returned by startApp as gcmregid and handed to the push
        // manager. The first launch sends no handleToken to Dart, while a second launch, after the
        // app was initialized by startApp, does.
        PushSettings.storeToken(app, "tok-1")
        val first = launch()
        assertEquals("tok-1", first.jsApi("startApp").getString("gcmregid"))
        assertEquals("tok-1", growthPush.token)
        assertTrue(first.sent("handleToken").isEmpty())
        assertEquals(listOf(mapOf("token" to "tok-1")), launch().sent("handleToken"))
    }

    @Test
    fun onlyTheGrowthPushCallbackMarksInitFcm() {
        val activity = launch()
        // The first callback stores the token but leaves the init status at initComplete. Only
        // GrowthPushTokenCallback sets initFCM and passes its token to the manager.
        ReproTokenCallback(app, "u", activity).handleToken(TokenResult("tok-2"))
        assertEquals(InitStatus.initComplete, activity.getInitStatus())
        assertEquals("tok-2", AppPreferences.loadGcmRegId(app))
        GrowthPushTokenCallback(app, activity, "u").handleToken(TokenResult("tok-3"))
        assertEquals(InitStatus.initFCM, activity.getInitStatus())
        assertEquals("tok-3", growthPush.token)
        assertNotNull(AppPreferences.loadGcmRegId(app))
    }
}
