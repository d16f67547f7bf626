/*
 * Adds one row per personal paymail entry, and each row opens that paymail's route through
 * OpenPaymail.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import holdings.metanet.jincore.Api
import org.json.JSONObject

/** Personal paymail rows, agent seat noted when present. */
internal class AccountRows(private val personal: List<JSONObject>, private val activity: MainActivity) :
    (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        personal.forEach { p ->
            val agent = p.optJSONObject("agent")?.optString("seat")?.takeIf { it.isNotBlank() }
            activity.row(c, p.optString("paymail"),
                listOfNotNull(agent?.let { "Agent: ${Api.seatName(it)}" }, p.optString("why"))
                    .joinToString(" · "),
                action = OpenPaymail(activity, p))
        }
    }
}
