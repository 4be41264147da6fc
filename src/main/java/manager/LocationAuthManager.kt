/*
 * Answers whether either location permission is granted to the app, through one shared instance.
 */
package manager

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import jp.co.quarotia.QuarotiaFlutterApplication

/** Whether the app may read the location (fine or coarse). */
class LocationAuthManager private constructor() {

    fun hasLocationAuth(): Boolean {
        // Before the Application's onCreate has set instance, the answer is false.
        val app = QuarotiaFlutterApplication.instance ?: return false
        // One grant is enough: a coarse grant alone gives true.
        return listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(app, it) == PackageManager.PERMISSION_GRANTED }
    }

    companion object {
        private val instance = LocationAuthManager()

        fun getInstance() = instance
    }
}
