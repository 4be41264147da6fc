package app.logic

import f8.FlutterHost
import jp.co.quarotia.activity.MainActivity

/** Tells Flutter the results of a location permission request. */
class LocationStatusNotifier(private val activity: MainActivity) {
    fun notifyResults(results: IntArray) {
        FlutterHost.of(activity).channel()?.invokeMethod("handleLocationStatus", mapOf("results" to results.toList()))
    }
}
