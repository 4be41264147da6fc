/*
 * Shared Repro helpers: a string resource through the application, push extras as JSON text, and
 * whether repro_enabled is exactly "true".
 */
package j8

import android.content.Context
import android.os.Bundle
import jp.co.quarotia.QuarotiaFlutterApplication
import org.json.JSONObject

class ReproSettings private constructor() {

    fun getText(resId: Int): String? = QuarotiaFlutterApplication.instance?.getString(resId)

    /** The extras as a JSON text; null when one can't be made. */
    fun convert(extras: Bundle): String? = runCatching {
        // Each value is its toString, or null for a null extra.
        JSONObject(extras.keySet().associateWith { extras.get(it)?.toString() }).toString()
    }.getOrNull()

    fun isEnabled(ctx: Context) = QuarotiaFlutterApplication.getConfigValue(ctx, "repro_enabled") == "true"

    companion object {
        val instance = ReproSettings()
    }
}
