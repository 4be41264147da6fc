/*
 * Restarts LocationService when at least one permission result is granted; for example, results
 * [DENIED, GRANTED] restart it, while empty or all-denied results do nothing.
 */
package jp.co.quarotia.activity

import android.content.pm.PackageManager
import android.util.Log
import f8.LocationService

internal class LocationRestartCheckCoroutine(
    private val results: IntArray
) {
    operator fun invoke() {
        // 許可された結果があれば、LocationManagerを再start
        if (results.contains(PackageManager.PERMISSION_GRANTED)) {
            Log.d(MainActivity.tag(), "LocationManagerを再START")
            LocationService.get().restart()
            Log.d(MainActivity.tag(), "LocationManager再STARTwait end")
        }
    }
}
