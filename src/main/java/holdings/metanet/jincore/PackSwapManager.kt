/*
 * Keeps one design-pack state as JSON in private preferences. Each getter re-reads and parses it,
 * and noteApplied overwrites it.
 */
package holdings.metanet.jincore

import android.content.Context

/** The record of which design pack is applied; a state older than the stored one is ignored. */
object PackSwapManager {

    private const val PREFS = "jin_designpack"

    private fun state(ctx: Context) = DesignPackSync.stateFromJson(prefs(ctx).getString("state", null))

    fun activePack(ctx: Context): String? = state(ctx)?.activeId

    fun currentNames(ctx: Context): Map<String, String> = state(ctx)?.names.orEmpty()

    fun edition(ctx: Context): String = state(ctx)?.edition.orEmpty()

    fun activeTs(ctx: Context): Long = state(ctx)?.ts ?: 0L

    fun noteApplied(ctx: Context, activeId: String?, names: Map<String, String>, edition: String, ts: Long) {
        // A state with an equal timestamp still overwrites the stored one. With no stored state,
        // or an unreadable one, activeTs is 0, so any non-negative ts is accepted.
        if (ts < activeTs(ctx)) return
        prefs(ctx).edit().putString("state", DesignPackSync.stateToJson(activeId, names, edition, ts)).apply()
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
