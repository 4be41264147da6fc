package jp.co.bradavio.AIBeaconSDK;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Collections;

/**
 * The SDK's entry point. Monitoring is a BLE scan whose results the system hands to AIBeaconReceiver
 * as the BLE_RECEIVED broadcast (a PendingIntent scan, Android 8.0 and up), plus the periodic upload
 * of AIContactInfoManager.
 *
 * A beacon frame is an iBeacon advertisement: an AD structure of type 0xFF (manufacturer specific
 * data) holding company id 0x004C (little-endian), beacon type 0x02, length 0x15, a 16-byte proximity
 * UUID, a 2-byte major and a 2-byte minor (big-endian) and the signed measured power (the RSSI at 1 m).
 */
public class AIBeaconManager {
    static final String ACTION_BLE_RECEIVED = "jp.co.bradavio.AIBeaconSDK.action.BLE_RECEIVED";

    // proximity of a contact, from the distance that its RSSI gives
    static final int PROXIMITY_IMMEDIATE = 1;
    static final int PROXIMITY_NEAR = 2;
    static final int PROXIMITY_FAR = 3;

    public interface Listener {
        void onAIBeaconContact(AIContactInfo contactInfo);
    }

    private static final AIBeaconManager instance = new AIBeaconManager();

    public String appId = "";
    public String apiKey = "";
    public String apiBaseUrl = "";
    public boolean isDebugEnabled = false;
    public boolean isPushNotificationEnabled = false;

    private Listener listener;
    private PendingIntent scanIntent;

    public static AIBeaconManager sharedInstance() {
        return instance;
    }

    public static Context getContext() {
        return AIBeaconApplication.applicationContext;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts the upload timer, and the scan when the permissions are granted and Bluetooth is on
     * (a later STATE_ON broadcast starts it then).
     */
    public void startAiBeaconMonitoring() {
        Context context = getContext();
        if (context == null) {
            AILog.w("ApplicationContext is null");
            return;
        }
        AIContactInfoManager.sharedInstance().startCollectionOfContactInfo();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            AILog.d("scan results through a PendingIntent need Android 8.0");
            return;
        }
        if (!AIBeaconPermissions.checkRequiredPermissions(context, 0)) {
            return;
        }
        BluetoothLeScanner scanner = scanner(context);
        if (scanner == null) {
            AILog.d("Bluetooth is off");
            return;
        }
        Intent intent = new Intent(ACTION_BLE_RECEIVED).setClass(context, AIBeaconReceiver.class);
        scanIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        ScanFilter filter = new ScanFilter.Builder().setManufacturerData(0x004C, new byte[]{0x02, 0x15}).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        AILog.d("startScan: result = " + scanner.startScan(Collections.singletonList(filter), settings, scanIntent));
    }

    public void restartAiBeaconMonitoring() {
        stopCycleAiBeaconDetection();
        startAiBeaconMonitoring();
    }

    /**
     * Stops the scan. The upload of the stored contacts goes on.
     */
    public void stopCycleAiBeaconDetection() {
        if (scanIntent == null) {
            return;
        }
        BluetoothLeScanner scanner = scanner(getContext());
        // With Bluetooth off there is no scanner, and the system has ended the scan itself.
        if (scanner != null) {
            scanner.stopScan(scanIntent);
        }
        scanIntent = null;
    }

    private static BluetoothLeScanner scanner(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        return adapter != null ? adapter.getBluetoothLeScanner() : null;
    }

    /**
     * A scan record that holds a beacon frame becomes a contact: stored for the upload, and told to
     * the listener. Any other record is skipped.
     */
    public void bleScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        AIContactInfo contactInfo = contactInfoOf(rssi, scanRecord);
        if (contactInfo == null) {
            AILog.d("not a beacon frame: device = " + device);
            return;
        }
        AIContactInfoManager.collectContactInfo(contactInfo);
        if (listener != null) {
            listener.onAIBeaconContact(contactInfo);
        }
    }

    private static AIContactInfo contactInfoOf(int rssi, byte[] record) {
        // AD structures: a length byte, then that many bytes, the type first. A zero length ends them.
        for (int i = 0; i < record.length && record[i] > 0; i += record[i] + 1) {
            int at = i + 2; // the data of this structure
            if (record[i] < 26 || i + 26 >= record.length || record[i + 1] != (byte) 0xFF
                    || record[at] != 0x4C || record[at + 1] != 0x00 || record[at + 2] != 0x02 || record[at + 3] != 0x15) {
                continue;
            }
            StringBuilder uuid = new StringBuilder();
            for (int k = at + 4; k < at + 20; k++) {
                uuid.append(AIUtils.int2twoDigitHex(record[k]));
            }
            AIContactInfo contactInfo = new AIContactInfo();
            contactInfo.proximityUUID = AIUtils.adjustUUID(uuid.toString());
            contactInfo.major = ((record[at + 20] & 0xFF) << 8) | (record[at + 21] & 0xFF);
            contactInfo.minor = ((record[at + 22] & 0xFF) << 8) | (record[at + 23] & 0xFF);
            contactInfo.unitId = contactInfo.proximityUUID + ":" + contactInfo.major + ":" + contactInfo.minor;
            // Distance in metres from the measured power, with a path loss exponent of 2.
            contactInfo.accuracy = Math.pow(10, (record[at + 24] - rssi) / 20.0);
            contactInfo.proximity = contactInfo.accuracy < 0.5 ? PROXIMITY_IMMEDIATE
                    : contactInfo.accuracy < 3.0 ? PROXIMITY_NEAR : PROXIMITY_FAR;
            contactInfo.rssi = rssi;
            contactInfo.time = AIUtils.getUnixTime();
            return contactInfo;
        }
        return null;
    }
}
