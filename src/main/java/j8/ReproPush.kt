package j8

import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.repro.android.Repro
import java.util.concurrent.ConcurrentHashMap

/** Repro's pushes: a push with a "repro" extra (its receive id); the receive ids seen; the token. */
class ReproPush private constructor() {
    private val seenReceiveIds = ConcurrentHashMap.newKeySet<String>()

    fun getReceiveId(extras: Bundle): String? = extras.getString("repro")

    fun isReproPush(extras: Bundle) = getReceiveId(extras) != null

    fun isNewReceiveId(extras: Bundle) = getReceiveId(extras) !in seenReceiveIds

    /** Marks the push's receive id seen and tells Repro of it. */
    fun recordReceive(ctx: Context, intent: Intent) {
        val extras = intent.extras ?: return
        getReceiveId(extras)?.let { seenReceiveIds.add(it) }
        Repro.markPushNotificationReceived(ctx, extras.keySet().associateWith { extras.get(it).toString() })
    }

    fun registerToken(token: String) = Repro.setPushToken(token)

    companion object {
        val helper = ReproPush()
    }
}
