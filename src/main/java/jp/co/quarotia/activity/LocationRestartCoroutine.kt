/*
 * Suspending handler for permission results. If any result is granted, it restarts LocationService
 * and waits 500 ms. Whether or not a restart happened, it then reports the results through the
 * notifier and passes null to MainActivity.setJob.
 */
package jp.co.quarotia.activity

import android.content.pm.PackageManager
import android.util.Log
import app.logic.LocationStatusNotifier
import f8.LocationService
import kotlinx.coroutines.delay

internal class LocationRestartCoroutine(
    private val results: IntArray,
    private val notifier: LocationStatusNotifier
) {
    suspend operator fun invoke() {
        // 許可された結果があれば、LocationManagerを再start
        if (results.contains(PackageManager.PERMISSION_GRANTED)) {
            Log.d(MainActivity.tag(), "LocationManagerを再START")
            LocationService.get().restart()
            // Skipped when nothing is granted, so the notification then follows at once.
            delay(500)
            Log.d(MainActivity.tag(), "LocationManager再STARTwait end")
        }
        Log.d(MainActivity.tag(), "設定結果をFlutterへ通知")
        notifier.notifyResults(results)
        MainActivity.setJob(null)
    }
}
