/*
 * Keeps one shared listener registered for network-provider location updates, which it only logs.
 * restart always removes the earlier registration before asking again, so repeated calls leave at
 * most one. It registers only while LocationAuthManager reports the permission.
 */
package f8

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import jp.co.quarotia.QuarotiaFlutterApplication
import manager.LocationAuthManager

/** The app's location updates; restarted when a location permission has been granted. */
class LocationService private constructor() : LocationListener {

    @SuppressLint("MissingPermission")
    fun restart() {
        // Until the application instance is set, restart does nothing.
        val app = QuarotiaFlutterApplication.instance ?: return
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager.removeUpdates(this)
        if (LocationAuthManager.getInstance().hasLocationAuth()) {
            // Updates arrive at most once a minute with no minimum distance, and they are
            // delivered on the main thread.
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL_MS, 0f, this, Looper.getMainLooper())
        }
    }

    override fun onLocationChanged(location: Location) {
        Log.d(TAG, "location: $location")
    }

    companion object {
        private const val TAG = "LocationService"
        private const val UPDATE_INTERVAL_MS = 60_000L
        private val service = LocationService()

        fun get() = service
    }
}
