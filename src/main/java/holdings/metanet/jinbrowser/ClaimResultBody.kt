/*
 * Renders a claim result into a card: a heading, one row per recorded step, any companies from the
 * ceremony, and a closing note with the activity's identity root id, which shows empty when null.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

internal class ClaimResultBody(
    private val activity: MainActivity,
    private val steps: JSONArray?,
    private val ceremony: JSONObject,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text("The court recorded:", 15f, activity.cream, true))
        steps?.let { a ->
            for (i in 0 until a.length()) {
                val s = a.optJSONObject(i) ?: continue
                // Known step codes get fixed wording and anchor-claim names its agent through
                // claimAgentLabel; any other code shows as raw text.
                val line = when (s.optString("step")) {
                    "founder-token" -> "Founder token chained"
                    "device-bind"   -> "This phone bound as your device key"
                    "anchor-claim"  -> "${activity.claimAgentLabel(s.optString("agentId"))} claimed"
                    else            -> s.optString("step")
                }
                // Underscores in the outcome become spaces, so not_found reads not found.
                activity.row(c, line, s.optString("outcome").replace('_', ' '))
            }
        }
        ceremony.optJSONArray("companies")?.let { a ->
            if (a.length() > 0)
                c.addView(activity.text(
                    "Companies derived from the same act: " +
                        (0 until a.length()).map { activity.claimAgentLabel(a.optString(it)) }.joinToString(", ") + ".",
                    14f, activity.muted))
        }
        c.addView(activity.text("Linked under one identity root.", 15f, activity.cream, true))
        c.addView(activity.text("You — this phone's owner, and this phone.", 13f, activity.muted))
        c.addView(activity.text("Root ${activity.claimRootId ?: ""}", 12f, activity.muted))
    }
}
