/*
 * Starts beacon monitoring through the shared AIBeaconManager; any Throwable it raises is logged
 * under MainActivity's tag and swallowed.
 */
package jp.co.quarotia.activity

import android.util.Log
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager

internal class BeaconMonitorCoroutine {
    operator fun invoke() {
        try {
            AIBeaconManager.sharedInstance().startAiBeaconMonitoring()
        } catch (thr: Throwable) {
            Log.e(MainActivity.tag(), "error occured,", thr)
        }
    }
}
