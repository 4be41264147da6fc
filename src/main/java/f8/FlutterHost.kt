package f8

import io.flutter.plugin.common.MethodChannel
import jp.co.quarotia.activity.MainActivity

/** The Flutter side of a MainActivity: its JsAPI channel, on which native code calls Dart. */
class FlutterHost private constructor(private val activity: MainActivity) {

    /** Null until the activity's engine is configured. */
    fun channel(): MethodChannel? = activity.channel

    fun sendToken(token: String) {
        channel()?.invokeMethod("handleToken", mapOf("token" to token))
    }

    companion object {
        fun of(activity: MainActivity) = FlutterHost(activity)
    }
}
