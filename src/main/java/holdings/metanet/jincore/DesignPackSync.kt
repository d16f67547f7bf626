/*
 * Turns the applied design-pack state into a JSON string and back. stateFromJson reads what
 * stateToJson writes, and a null active pack is stored as JSON null so it reads back as null
 * rather than as text.
 */
package holdings.metanet.jincore

import org.json.JSONException
import org.json.JSONObject

/**
 * The applied design-pack state as shared with sibling apps:
 * `{"active":"jin-dynasty","names":{...},"edition":"...","ts":<ms>}`.
 */
object DesignPackSync {

    data class State(val activeId: String?, val names: Map<String, String>, val edition: String, val ts: Long)

    fun stateToJson(activePack: String?, names: Map<String, String>, edition: String, ts: Long): String =
        JSONObject()
            .put("active", activePack ?: JSONObject.NULL)
            .put("names", JSONObject(names))
            .put("edition", edition)
            .put("ts", ts)
            .toString()

    /** Null for null, blank or malformed input, or when ts is missing; never throws. */
    fun stateFromJson(raw: String?): State? {
        if (raw.isNullOrBlank()) return null
        return try {
            val o = JSONObject(raw)
            // A missing or non-object names field gives an empty map. ts has no default, so a
            // missing ts makes getLong throw, and the whole state becomes null.
            val n = o.optJSONObject("names")
            State(
                activeId = if (o.isNull("active")) null else o.getString("active"),
                names = n?.keys()?.asSequence()?.associateWith { n.getString(it) }.orEmpty(),
                edition = o.optString("edition"),
                ts = o.getLong("ts"),
            )
        } catch (e: JSONException) {
            null
        }
    }
}
