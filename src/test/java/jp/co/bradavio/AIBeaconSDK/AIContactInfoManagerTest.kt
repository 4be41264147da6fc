/*
 * Tests how AIContactInfoManager collects and uploads contacts. collect hands one contact to the
 * manager, which stores it on the database thread. upload points the shared manager at a given
 * ApiServer, runs one transmission pass directly instead of waiting for the timer, waits for the
 * database thread and checks the sending flag is clear again. The tests cover grouping by unit,
 * deleting rows only after a full success, and the timer's minimum cycle.
 */
package jp.co.bradavio.AIBeaconSDK

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AIContactInfoManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val manager = AIContactInfoManager.sharedInstance()

    @Before
    fun setUp() {
        AIBeaconApplication.applicationContext = app
    }

    /**
     * Every contact gets the same rssi and time; only the unit and range differ.
     */
    private fun collect(unitId: String, range: Int) = AIContactInfoManager.collectContactInfo(
        AIContactInfo.make(mapOf("unitId" to unitId, "proximity" to range, "rssi" to -70, "time" to 100L)))

    private fun upload(server: ApiServer) {
        AIBeaconManager.sharedInstance().apiBaseUrl = server.url
        manager.serverTransmissionTimerTask()
        flushDatabase()
        // Both upload tests require the flag to be false after the pass, whether the upload
        // succeeded or failed.
        assertFalse(manager.isSendingToServer)
    }

    /**
     * The limit is large enough to count every row in a single read.
     */
    private fun storedCount() = AIDatabaseManager.getContactInfo(0, 1_000_000).size

    @Test
    fun uploadSendsTheStoredContactsByUnitAndThenDeletesThem() {
        collect("u1", 2)
        collect("u2", 3)
        collect("u1", 1)
        ApiServer().use { server ->
            upload(server)
            val sent = JSONObject(String(AIUtils.uncompressGzip(server.exchanges.single().body))).getJSONObject("contactInfo")
            // Contacts are grouped under their unit id in the order they were stored, with the
            // proximity given to collect sent as range.
            assertEquals("""{"u1":[{"range":2,"rssi":-70,"time":100},{"range":1,"rssi":-70,"time":100}],""" +
                """"u2":[{"range":3,"rssi":-70,"time":100}]}""", sent.toString())
        }
        // A fully successful upload deletes the rows it sent.
        assertEquals(0, storedCount())
    }

    @Test
    fun aFailedPageKeepsEveryContact() {
        collect("u1", 2)
        flushDatabase()
        // 100000 more rows make a second page, which the server refuses.
        SQLiteDatabase.openDatabase(app.getDatabasePath("AIBeaconSDK.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            // The rows go straight into the SDK's database file and contact_info table, without
            // passing through collectContactInfo.
            it.execSQL("WITH RECURSIVE n(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM n WHERE x < 100000)" +
                " INSERT INTO contact_info (unit_id, range, rssi, time) SELECT 'u' || (x % 7), 2, -60, x FROM n")
        }
        // The first request gets 200 and every later one gets 500.
        ApiServer(status = { if (it == 0) 200 else 500 }).use { server ->
            upload(server)
            assertEquals(2, server.exchanges.size)
        }
        // Even the rows of the accepted first page stay: 1 + 100000 = 100001.
        assertEquals(100_001, storedCount())
    }

    @Test
    fun cycleHasAMinimumAndTheTimerStartsOnce() {
        // The timer is a private field, so reflection reads it to compare instances.
        val timer = AIContactInfoManager::class.java.getDeclaredField("serverTransmissionTimer").apply { isAccessible = true }
        manager.startCollectionOfContactInfo()
        val first = timer.get(manager)
        manager.startCollectionOfContactInfo()
        // A second start keeps the same timer rather than creating another one.
        assertSame(first, timer.get(manager))

        manager.setServerTransmissionCycle(5)
        // A cycle of 5 is below the minimum, so minimumServerTransmissionCycle is used instead.
        assertEquals(AIContactInfoManager.minimumServerTransmissionCycle, manager.serverTransmissionCycle)
        // A changed cycle restarts the timer.
        assertNotSame(first, timer.get(manager))
    }
}
