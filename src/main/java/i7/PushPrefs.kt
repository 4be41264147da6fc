package i7

import android.content.Context
import prefs.AppPreferences

/** The FCM token is the gcmregid of AppPreferences. */
object PushPrefs {
    fun saveToken(ctx: Context, token: String) = AppPreferences.saveGcmRegId(ctx, token)
}
