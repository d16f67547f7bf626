/*
 * Keeps resolved paymail lookups in shared preferences as one JSON array string under "list",
 * newest first and at most twenty entries, one per handle. put turns a Paymail result into a
 * timestamped object, all and get read the array back, and toPaymail rebuilds a Paymail from a
 * stored object.
 */
package holdings.metanet.jinbrowser

import android.content.Context
import holdings.metanet.jincore.JinResolver
import org.json.JSONArray
import org.json.JSONObject

/** Remember resolved paymail lookups locally as a JSON list in plain prefs — public data only. */
class RecentLookups(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("recent_lookups", Context.MODE_PRIVATE)

    fun all(): List<JSONObject> {
        // With nothing saved yet, the default "[]" parses to an empty list.
        val arr = JSONArray(prefs.getString("list", "[]"))
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    fun get(handle: String): JSONObject? = all().firstOrNull { it.optString("handle") == handle }

    fun put(p: JinResolver.Result.Paymail) {
        val now = System.currentTimeMillis()
        val me = JSONObject().put("handle", p.handle).put("pubkey", p.pubkey ?: "")
            .put("address", p.address ?: "").put("pkiUrl", p.pkiUrl)
            .put("discoveryUrl", p.discoveryUrl).put("discoveryNote", p.discoveryNote)
            .put("capabilities", JSONArray(p.capabilities)).put("profileNote", p.profileNote)
            .put("at", now)
        // Removes any older entry with the same handle and then keeps 19, so the list holds at
        // most 20 once the new entry goes in front.
        val kept = all().filter { it.optString("handle") != p.handle }.take(19) // newest first, cap 20
        prefs.edit().putString("list", JSONArray((listOf(me) + kept)).toString()).apply()
    }

    fun toPaymail(o: JSONObject): JinResolver.Result.Paymail {
        val caps = o.optJSONArray("capabilities") ?: JSONArray()
        return JinResolver.Result.Paymail(
            o.getString("handle"),
            o.optString("discoveryUrl"),
            o.optString("discoveryNote"),
            o.optString("pkiUrl"),
            o.optString("pubkey").ifEmpty { null },
            o.optString("address").ifEmpty { null },
            (0 until caps.length()).map { caps.getString(it) },
            null,
            o.optString("profileNote"),
        )
    }
}
