/*
 * Connects the AIBeacon SDK to the app only when the aibeacon_enabled setting is true. initialize
 * hands the SDK the application context plus the id, key and base URL from the settings file.
 * register makes the app the SDK's contact listener.
 */
package manager

import android.app.Activity
import android.app.Application
import android.content.Context
import jp.co.bradavio.AIBeaconSDK.AIBeaconApplication
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager
import jp.co.quarotia.QuarotiaFlutterApplication

/** Starts the AIBeacon SDK with the app's settings, when AIBeacon is on. */
object StartupManager {

    fun initialize(application: Application) {
        if (!QuarotiaFlutterApplication.isAIBeaconEnabled()) return
        // Set before the manager is touched; the SDK's database opens on this context.
        AIBeaconApplication.applicationContext = application
        val manager = AIBeaconManager.sharedInstance()
        // A missing setting becomes an empty string, never null.
        manager.appId = QuarotiaFlutterApplication.getConfigValue(application, "aibeacon_app_id").orEmpty()
        manager.apiKey = QuarotiaFlutterApplication.getConfigValue(application, "aibeacon_api_key").orEmpty()
        manager.apiBaseUrl = QuarotiaFlutterApplication.getConfigValue(application, "aibeacon_api_base_url").orEmpty()
    }

    /** The app hears of beacon contacts. */
    fun register(ctx: Context, activity: Activity) {
        if (!QuarotiaFlutterApplication.isAIBeaconEnabled()) return
        AIBeaconManager.sharedInstance().setListener(activity.application as QuarotiaFlutterApplication)
    }
}
