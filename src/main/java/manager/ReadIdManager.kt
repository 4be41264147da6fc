package manager

import android.content.Context

/** The ids of the items read, kept per ReadIdType. */
object ReadIdManager {
    fun loadReadIds(ctx: Context, type: ReadIdType): Collection<String> =
        ctx.getSharedPreferences("read_ids", Context.MODE_PRIVATE).getStringSet(type.key, null).orEmpty()
}
