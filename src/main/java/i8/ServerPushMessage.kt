package i8

import android.os.Bundle

/** A server push, from its extras: pushType, message and params (a JSON text). */
class ServerPushMessage(private val extras: Bundle) {
    fun pushType(): String? = extras.getString("pushType")
}
