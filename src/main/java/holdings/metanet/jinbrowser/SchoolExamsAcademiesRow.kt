/*
 * Adds one row per academy, with its name as the title.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

import org.json.JSONObject

class SchoolExamsAcademiesRow(
    private val acs: List<JSONObject>,
    private val activity: MainActivity,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        acs.forEach { o ->
            val rules = o.optJSONObject("houseRules")?.optString("summary")?.takeIf { it.isNotBlank() }
            // Rules is null when houseRules or its summary is missing or blank, and row receives
            // that null.
            activity.row(c, o.optString("name"), rules)
        }
    }
}
