package jp.co.quarotia

import android.app.Application
import android.content.Context
import android.os.Bundle
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager
import jp.co.bradavio.AIBeaconSDK.AIContactInfo
import jp.co.bradavio.AIBeaconSDK.AINotificationWindow
import jp.co.quarotia.activity.MainActivity
import prefs.AppPreferences
import java.util.Properties

/**
 * The app: its settings file (assets/settings.properties), the running MainActivity, whether startApp has
 * completed, and the AIBeacon listener that shows a beacon contact when the saved AIBeacon push flag is on.
 */
class QuarotiaFlutterApplication : Application(), AIBeaconManager.Listener {

    val settings: Properties by lazy { Properties().apply { assets.open(SETTINGS).use { load(it) } } }

    internal var mainActivity: MainActivity? = null

    @Volatile
    private var startCompleted = false

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    fun flutterActivity(): MainActivity? = mainActivity

    fun isInitialized() = startCompleted

    fun setStartCompleted(completed: Boolean) {
        startCompleted = completed
    }

    override fun onAIBeaconContact(contactInfo: AIContactInfo) {
        if (!AppPreferences.loadAIBeaconPushFlg(this)) return
        val data = Bundle()
        data.putString("title", getString(R.string.app_name))
        data.putString("message", getString(R.string.aibeacon_contact, contactInfo.unitId()))
        startActivity(AINotificationWindow.createIntent(this, data))
    }

    companion object {
        private const val SETTINGS = "settings.properties"

        var instance: QuarotiaFlutterApplication? = null
            private set

        /** The app while its MainActivity runs, else null. */
        fun current(): QuarotiaFlutterApplication? = instance?.takeIf { it.mainActivity != null }

        fun isSettingOn(key: String) = instance?.settings?.getProperty(key) == "true"

        fun isAIBeaconEnabled() = isSettingOn("aibeacon_enabled")

        fun loadConfigValue(ctx: Context, key: String): String? =
            (ctx.applicationContext as QuarotiaFlutterApplication).settings.getProperty(key)

        fun getConfigValue(ctx: Context, key: String) = loadConfigValue(ctx, key)

        /** After the first startApp the app is no longer on its first run. */
        fun onStartAppCompleted(ctx: Context) = AppPreferences.saveIsFirstRun(ctx, false)
    }
}
