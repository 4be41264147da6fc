/*
 * Receives two broadcasts: Bluetooth adapter state changes and the SDK's own scan-result action
 * delivered through a PendingIntent scan. onReceive dispatches by action string and ignores a null
 * intent, a null action or any other action. Scan batches are unpacked and each result is passed
 * to the shared AIBeaconManager, while the adapter turning on restarts monitoring and turning off
 * stops the detection cycle.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

public class AIBeaconReceiver extends BroadcastReceiver {

    private void bleReceivedAction(Intent intent) {
        AILog.d("invoke");

        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        AILog.d("aiBeaconManager = " + aiBeaconManager);

        // Scan delivery through a PendingIntent with these extras exists from API 26, so older
        // versions only log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // -1 is the default when the extra is absent; any error code present ends processing
            // of the batch.
            int errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1);
            if (errorCode != -1) {
                AILog.d("error: errorCode = " + errorCode);
                return;
            }

            int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
            AILog.d("callbackType = " + callbackType);

            ArrayList<ScanResult> scanResults = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            AILog.d("scanResults.size = " + scanResults.size());

            for (ScanResult result : scanResults) {
                // A result without a scan record is passed on as an empty byte array rather than
                // null.
                aiBeaconManager.bleScanResult(result.getDevice(),
                        result.getRssi(),
                        result.getScanRecord() != null ? result.getScanRecord().getBytes() : new byte[0]);
            }
        } else {
            AILog.d("error: PendingIntent is not supported under Android 8.0");
        }
    }

    private void bluetoothStateChangedAction(Intent intent) {
        AILog.d("invoke");
        Bundle extras = intent.getExtras();
        if (extras == null) {
            AILog.d("extras is null");
            return;
        }
        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        AILog.d("aiBeaconManager = " + aiBeaconManager);

        // A missing extra reads as 0, which is neither STATE_ON nor STATE_OFF and falls to the
        // default case.
        int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
        AILog.d("BluetoothAdapter: state = " + state);
        // The intermediate turning-on and turning-off states are ignored; only the final ON and
        // OFF states act.
        switch (state) {
            case BluetoothAdapter.STATE_ON: {
                aiBeaconManager.restartAiBeaconMonitoring();
                break;
            }
            case BluetoothAdapter.STATE_OFF: {
                aiBeaconManager.stopCycleAiBeaconDetection();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AILog.d("invoke");

        if (intent == null) {
            AILog.d("error: intent is null");
            return;
        }

        String action = intent.getAction();
        AILog.d("action = " + action);
        if (action == null) {
            AILog.d("action is null");
            return;
        }

        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED: {
                bluetoothStateChangedAction(intent);
                break;
            }
            case AIBeaconManager.ACTION_BLE_RECEIVED: {
                bleReceivedAction(intent);
                break;
            }
            default: {
                // no process
            }
        }
    }
}
