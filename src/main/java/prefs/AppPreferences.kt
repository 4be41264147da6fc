/*
 * Reads and writes the app's values in one private SharedPreferences file. Every save goes through
 * a single editor that is applied in the background, and most loaders give a fixed default when a
 * key was never saved.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * The app's saved values (one SharedPreferences file). The FCM token saved under any name is the gcmregid here;
 * the customer id saved by sendCustomerIdToGp is the crmId.
 */
object AppPreferences {
    private const val FILE = "app_prefs"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private fun save(ctx: Context, block: SharedPreferences.Editor.() -> Unit) {
        val editor = prefs(ctx).edit()
        editor.block()
        // apply writes to disk asynchronously, but a load right after it already sees the new
        // value in memory.
        editor.apply()
    }

    /** Made once, on the first read. */
    @Synchronized
    fun loadGuid(ctx: Context): String = prefs(ctx).getString("guid", null)
        ?: UUID.randomUUID().toString().also { guid -> save(ctx) { putString("guid", guid) } }

    /**
     * Stored under crmId, the key that loadCrmId reads.
     */
    fun saveCustomerId(ctx: Context, customerId: String) = save(ctx) { putString("crmId", customerId) }

    fun loadCrmId(ctx: Context): String? = prefs(ctx).getString("crmId", null)

    fun saveGcmRegId(ctx: Context, token: String) = save(ctx) { putString("gcmregid", token) }

    fun loadGcmRegId(ctx: Context): String? = prefs(ctx).getString("gcmregid", null)

    fun saveAIBeaconPushFlg(ctx: Context, on: Boolean) = save(ctx) { putBoolean("aibeaconPush", on) }

    /**
     * An absent key reads false, so contacts are not shown until the flag has been saved on.
     */
    fun loadAIBeaconPushFlg(ctx: Context) = prefs(ctx).getBoolean("aibeaconPush", false)

    fun saveIsFirstRun(ctx: Context, firstRun: Boolean) = save(ctx) { putBoolean("isFirstRun", firstRun) }

    /**
     * An absent key reads true, so the run counts as the first until onStartAppCompleted saves
     * false.
     */
    fun loadIsFirstRun(ctx: Context) = prefs(ctx).getBoolean("isFirstRun", true)

    /**
     * An absent key gives an empty string here, not null; loadLocal does the same.
     */
    fun loadLang(ctx: Context): String? = prefs(ctx).getString("lang", "")

    fun loadLocal(ctx: Context): String? = prefs(ctx).getString("local", "")

    fun loadNumberAdultsSaved(ctx: Context) = prefs(ctx).getInt("numberAdults", 0)

    fun loadNumberChildrenSaved(ctx: Context) = prefs(ctx).getInt("numberChildren", 0)

    fun loadMailConfirmed(ctx: Context) = prefs(ctx).getBoolean("mailConfirmed", false)

    fun loadUserId(ctx: Context): String? = prefs(ctx).getString("userId", null)

    fun loadPassword(ctx: Context): String? = prefs(ctx).getString("password", null)

    fun isAnnounceReIns(ctx: Context) = prefs(ctx).getBoolean("announceReIns", false)

    fun loadLoginWhenOnce(ctx: Context) = prefs(ctx).getBoolean("loginWhenOnce", false)

    fun loadIsReviewAsked(ctx: Context) = prefs(ctx).getBoolean("isReviewAsked", false)

    fun loadNumberTicketsCreated(ctx: Context) = prefs(ctx).getInt("numberTicketsCreated", 0)

    /**
     * One key per region; for example, region jp gives lastUpdatePopupVersion_jp.
     */
    fun loadLastUpdatePopupVersion(ctx: Context, region: String): String? =
        prefs(ctx).getString("lastUpdatePopupVersion_$region", "")
}
