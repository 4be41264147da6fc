/*
 * Drives the SDK's BLE receiver with broadcasts the way the system sends them. A Bluetooth state
 * change starts or stops a scan on the shadow scanner. Scan results sent to that scan's
 * PendingIntent become AIContactInfo objects, which go to the manager's listener and into the
 * database. Each broadcast is followed by idling the main looper, where receivers run, and
 * flushDatabase waits for the database thread before anything is read back. setUp grants fine
 * location and bluetooth scan and turns the adapter on, so scanning is allowed unless a test takes
 * a permission back.
 */
package jp.co.bradavio.AIBeaconSDK

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner.EXTRA_ERROR_CODE
import android.bluetooth.le.BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper.getMainLooper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner

@RunWith(RobolectricTestRunner::class)
class AIBeaconReceiverTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * Filled by the listener set in setUp; JUnit builds a new instance for each test, so every
     * test starts with an empty list.
     */
    private val contacts = mutableListOf<AIContactInfo>()

    // Flags, then an iBeacon frame: UUID 00112233-4455-6677-8899-AABBCCDDEEFF, major 1, minor 2, power -59.
    private val beacon = byteArrayOf(2, 1, 6, 0x1A, -1, 0x4C, 0, 2, 0x15) +
        ByteArray(16) { (it * 0x11).toByte() } + byteArrayOf(0, 1, 0, 2, -59)

    @Before
    fun setUp() {
        AIBeaconApplication.applicationContext = app
        // Tests read parsed contacts through this listener.
        AIBeaconManager.sharedInstance().setListener { contacts += it }
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
    }

    private fun scans() = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner).activeScans

    /**
     * Wraps each raw record in a ScanResult from one fixed device with rssi -59, under the list
     * extra the scanner uses when it delivers results to a PendingIntent.
     */
    private fun results(vararg records: ByteArray) = Intent().putParcelableArrayListExtra(EXTRA_LIST_SCAN_RESULT,
        ArrayList(records.map { ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(it), -59, 0) }))

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // sendBroadcast only queues the broadcast; idling the looper runs the receivers.
        shadowOf(getMainLooper()).idle()
    }

    private fun stateChanged(state: Int) =
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))

    @Test
    fun bluetoothOnStartsTheScanWhoseBeaconFramesBecomeStoredContacts() {
        stateChanged(BluetoothAdapter.STATE_ON)
        // The system hands the scan's results to its PendingIntent; a record without a beacon frame is skipped.
        scans().single().pendingIntent()!!.send(app, 0, results(beacon, byteArrayOf(2, 1, 6)))
        shadowOf(getMainLooper()).idle()
        // Contacts are written on the database thread, so the test waits for it before reading.
        flushDatabase()

        val contact = contacts.single()
        // The unit id is built as UUID:major:minor from the frame.
        assertEquals("00112233-4455-6677-8899-AABBCCDDEEFF:1:2", contact.unitId())
        // The rssi of -59 from results() comes out as PROXIMITY_NEAR.
        assertEquals(listOf(AIBeaconManager.PROXIMITY_NEAR, -59), listOf(contact.proximity(), contact.rssi()))
        // getContactInfo(0, 10) reads a first page of up to 10 rows, and exactly the one contact
        // was stored.
        assertEquals(listOf(contact.unitId()), AIDatabaseManager.getContactInfo(0, 10).map { it.unitId() })

        stateChanged(BluetoothAdapter.STATE_OFF)
        // Turning Bluetooth off stops the scan that turning it on started.
        assertTrue(scans().isEmpty())
    }

    @Test
    fun scanErrorSkipsTheResults() {
        // When the same action carries an error code extra, the whole batch is dropped: neither
        // the listener nor the database sees the beacon.
        broadcast(results(beacon).setAction(AIBeaconManager.ACTION_BLE_RECEIVED).putExtra(EXTRA_ERROR_CODE, 2))
        flushDatabase()
        assertTrue(contacts.isEmpty())
        assertEquals(0, AIDatabaseManager.getContactInfo(0, 10).size)
    }

    @Test
    fun noScanWithoutThePermissions() {
        shadowOf(app).denyPermissions(BLUETOOTH_SCAN)
        // With BLUETOOTH_SCAN denied, starting monitoring registers no scan.
        AIBeaconManager.sharedInstance().startAiBeaconMonitoring()
        assertTrue(scans().isEmpty())
    }
}
