package holdings.metanet.jincore

import android.content.Context
import org.json.JSONObject

/** The court bases this phone's node syncs with, as the court last told it in a heartbeat reply. */
object JinNative {
    fun bases(ctx: Context): List<String> =
        prefs(ctx).getString("bases", null)?.split('\n')?.filter { it.isNotEmpty() }?.ifEmpty { null } ?: listOf(Api.COURT)

    /** Keeps the https entries of the reply's "bases"; any other reply changes nothing. Never throws. */
    fun learnFromHeartbeat(ctx: Context, reply: String) {
        try {
            val a = JSONObject(reply).optJSONArray("bases") ?: return
            val ok = (0 until a.length()).map { a.optString(it) }.filter { it.startsWith("https://") && '\n' !in it }
            if (ok.isNotEmpty()) prefs(ctx).edit().putString("bases", ok.joinToString("\n")).apply()
        } catch (_: Exception) { }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("jin_native", Context.MODE_PRIVATE)
}
