package f8

import android.content.Context
import prefs.AppPreferences

/** The FCM token's store, for a context: the gcmregid of AppPreferences. */
class TokenStore private constructor(private val ctx: Context?) {

    fun forContext(ctx: Context) = TokenStore(ctx)

    fun saveToken(token: String) = AppPreferences.saveGcmRegId(ctx!!, token)

    companion object {
        val instance = TokenStore(null)
    }
}
