/*
 * Hosts the Flutter screen and, while it lives, is the app's registered main activity. onCreate
 * keeps the launch's push payload and deep link for the Dart side to fetch. When a push token is
 * already saved, it hands that token to a token callback. It then queues GrowthPushInitCoroutine
 * on the engine loader's executor, and init progress is kept in status through updateInitState.
 * After startApp, runPostInitTasks drops the launch data and startPostInitServices starts beacon
 * monitoring. Permission answers go to one of two location coroutines, chosen by request code.
 */
package jp.co.quarotia.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.engine.EngineLoader
import app.logic.LocationStatusNotifier
import bridge.JsApiChannel
import c6.GrowthPushManager
import i8.ServerPushMessage
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import j8.ReproSettings
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.push.PushReceiver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import prefs.AppPreferences
import q4.TokenResult

/**
 * The app's start: the Flutter screen with the JsAPI channel. It starts Growth Push with the FCM token the app
 * holds (the one FCM gave to onNewToken); startApp waits for that init.
 */
class MainActivity : FlutterActivity() {

    enum class InitStatus { notInit, initFCM, initComplete, initFCMError, initGPError }

    /**
     * Volatile so a value written on one thread is seen by readers on another.
     */
    @Volatile
    private var status = InitStatus.notInit

    /** The JsAPI channel; native code calls Dart on it too. */
    internal var channel: MethodChannel? = null
        private set

    private var pushReceiveData: JSONObject? = null
    private var deeplinkParams: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The loader is taken before super.onCreate; its executor runs the init at the end of
        // onCreate.
        val loader = EngineLoader.getInstance()
        super.onCreate(savedInstanceState)
        (application as QuarotiaFlutterApplication).mainActivity = this
        // Null when the launching intent carries no deep link.
        deeplinkParams = intent.getStringExtra(EXTRA_DEEPLINK)
        // Started from a push notification's tap (DummyNotificationReceiverActivity).
        pushReceiveData = intent.extras?.takeIf { it.containsKey("message") || it.containsKey("pushType") }?.let {
            // org.json drops a key whose value is null, so a missing extra leaves its key out of
            // the object.
            JSONObject().put("pushType", it.getString("pushType")).put("message", it.getString("message"))
                .put("params", it.getString("params"))
        }

        val userId = AppPreferences.loadGuid(this)
        val growthPush = GrowthPushManager.instance()
        growthPush.applicationId = QuarotiaFlutterApplication.getConfigValue(this, PushReceiver.growthBeatAppIdKey)
        growthPush.credentialId = QuarotiaFlutterApplication.getConfigValue(this, PushReceiver.growthBeatCredIdKey)
        // Only a token already saved through storeToken is handed on here; when none has been
        // saved, no callback runs.
        AppPreferences.loadGcmRegId(this)?.let { token ->
            if (ReproSettings.instance.isEnabled(this)) {
                ReproTokenCallback(this, userId, this).handleToken(TokenResult(token))
            } else {
                GrowthPushTokenCallback(this, this, userId).handleToken(TokenResult(token))
            }
        }
        // Runs off the main thread on the loader's executor, started after handleToken has
        // returned.
        loader.executor.execute { GrowthPushInitCoroutine(userId, this)() }
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        channel = MethodChannel(flutterEngine.dartExecutor, JsApiChannel.NAME)
        channel!!.setMethodCallHandler(JsApiChannel(this))
    }

    override fun onDestroy() {
        val app = application as QuarotiaFlutterApplication
        // Cleared only if this instance is still the registered one, so a newer MainActivity that
        // has registered itself stays registered.
        if (app.mainActivity === this) app.mainActivity = null
        super.onDestroy()
    }

    fun getInitStatus() = status

    fun handleInitError(t: Throwable) {
        // MethodChannel calls are made on the main thread; before configureFlutterEngine the
        // channel is null and no error is sent.
        runOnUiThread { channel?.invokeMethod("handleInitError", mapOf("message" to t.toString())) }
    }

    fun storeToken(userId: String, token: String) {
        Log.d(TAG, "@@@ token of $userId")
        AppPreferences.saveGcmRegId(this, token)
    }

    fun getPushReceiveData() = pushReceiveData

    fun getDeeplinkParams() = deeplinkParams

    /** The launch's push and deep link have gone to startApp's answer: they are not handed on again. */
    fun runPostInitTasks() {
        pushReceiveData = null
        deeplinkParams = null
    }

    /** Beacon monitoring starts after startApp has started the AIBeacon SDK (StartupManager). */
    fun startPostInitServices() {
        if (QuarotiaFlutterApplication.isAIBeaconEnabled()) {
            // Posted, so the monitor runs on the main thread after the current message.
            Handler(Looper.getMainLooper()).post { BeaconMonitorCoroutine()() }
        }
    }

    fun handleNotificationExtras(extras: Bundle) {
        // params, when present, has to be JSON object text; JSONObject throws on anything else.
        ServerPushCoroutine(ServerPushMessage(extras), extras.getString("message"),
            extras.getString("params")?.let { JSONObject(it) }, this)()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Codes 0 and 1 only check the grant results. Any other code launches a restart on the
        // main dispatcher, and its Job is kept in the companion's job.
        if (requestCode in AIBEACON_REQUEST_CODES) {
            LocationRestartCheckCoroutine(grantResults)()
        } else {
            setJob(GlobalScope.launch(Dispatchers.Main) {
                LocationRestartCoroutine(grantResults, LocationStatusNotifier(this@MainActivity))()
            })
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        const val EXTRA_DEEPLINK = "deeplink_params"

        /** The request codes of AIBeaconPermissions (scan set, fine location). */
        private val AIBEACON_REQUEST_CODES = setOf(0, 1)

        /** The running location restart, if any. */
        @Volatile
        var job: Job? = null
            private set

        fun tag() = TAG

        fun updateInitState(activity: MainActivity, step: InitStatus) {
            activity.status = step
        }

        fun setJob(job: Job?) {
            this.job = job
        }
    }
}
