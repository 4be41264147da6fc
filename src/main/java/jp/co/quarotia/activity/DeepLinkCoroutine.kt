/*
 * Forwards a deep-link parameter string to Flutter by invoking the "handleDeepLink" method on the
 * FlutterHost channel, with the string stored under the "params" key.
 */
package jp.co.quarotia.activity

import android.util.Log
import f8.FlutterHost

internal class DeepLinkCoroutine(
    private val params: String,
    private val activity: MainActivity,
) {
    operator fun invoke() {
        Log.d(MainActivity.tag(), "@@@ deeplink debug kotlin 6")
        val data: MutableMap<String, Any> = LinkedHashMap()
        data["params"] = params
        Log.d(MainActivity.tag(), "@@@ deeplink debug kotlin 7 [$params]")
        // When channel() returns null, the safe call skips the invocation and the link is not
        // delivered.
        FlutterHost.of(activity).channel()?.invokeMethod("handleDeepLink", data)

        Log.d(MainActivity.tag(), "@@@ deeplink debug kotlin 8 [${FlutterHost}]:[$activity]:[${FlutterHost.of(activity)}]")
    }
}
