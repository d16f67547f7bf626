package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import holdings.metanet.jincore.Api
import org.json.JSONObject

/** One row per seat state with its count from [counts]. */
internal class NodeStatusRows(
    private val activity: MainActivity,
    private val counts: JSONObject?,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        // Rows keep this fixed order; online and enrolled get no detail text.
        listOf("online", "offline", "pending", "revoked", "enrolled").forEach { code ->
            val detail = when (code) {
                "offline" -> "Enrolled, not heard from recently"
                "pending" -> "Waiting for approval"
                "revoked" -> "Keys withdrawn"
                else -> null
            }
            // A missing key or a null counts object shows 0.
            activity.row(c, Api.seatName(code), detail, "${counts?.optInt(code) ?: 0}")
        }
    }
}
