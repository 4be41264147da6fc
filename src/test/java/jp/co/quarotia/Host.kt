package jp.co.quarotia

import android.content.Intent
import android.os.Looper
import bridge.JsApiChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import jp.co.quarotia.activity.MainActivity
import jp.co.quarotia.activity.MainActivity.InitStatus
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// The host's part, as tests and AppHost play it: MainActivity launched as Android launches it, and Dart
// played through the engine stand-in.

val app get() = RuntimeEnvironment.getApplication() as QuarotiaFlutterApplication

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Launches MainActivity and waits for its init (run on the engine loader's worker). */
fun launch(intent: Intent? = null): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    val end = System.currentTimeMillis() + 5000
    while (activity.getInitStatus() in setOf(InitStatus.notInit, InitStatus.initFCM) && System.currentTimeMillis() < end) {
        Thread.sleep(5)
    }
    idle()
    return activity
}

/** The calls the app sent to Dart. */
val MainActivity.toDart: List<MethodCall> get() = flutterEngine.dartExecutor.sentToDart

fun MainActivity.sent(method: String) = toDart.filter { it.method == method }.map { it.arguments }

/** Dart calls a JsAPI logic; the main looper runs until the answer comes. */
fun MainActivity.jsApi(method: String, params: String? = null): JSONObject {
    var answer: String? = null
    flutterEngine.dartExecutor.deliver(JsApiChannel.NAME, method, params, object : MethodChannel.Result {
        override fun success(result: Any?) {
            answer = result as String
        }

        override fun notImplemented() {
            answer = "{\"notImplemented\":true}"
        }
    })
    repeat(10) { if (answer == null) idle(1000) }
    return JSONObject(answer!!)
}
