package jp.co.quarotia

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app in its host (README: mvn -B -o test -Dtest=AppHost): Robolectric launches MainActivity with the
 * manifest's Application; this plays Dart, calls startApp over the JsAPI channel and prints the answer and
 * every call that the app sent to Dart.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val activity = launch()
        println("startApp -> " + activity.jsApi("startApp", "{}").toString(2))
        idle()
        println("calls the app sent to Dart: ${activity.toDart.size}")
        activity.toDart.forEach { println("to Dart: $it") }
    }
}
