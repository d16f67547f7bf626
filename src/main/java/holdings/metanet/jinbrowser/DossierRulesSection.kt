/*
 * Fills a layout with a bold heading showing how many never-learn rules there are, followed by one
 * muted line per rule in array order.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import org.json.JSONArray

class DossierRulesSection(
    private val activity: MainActivity,
    private val rules: JSONArray,
) : Function1<LinearLayout, Unit> {
    override fun invoke(c: LinearLayout) {
        c.addView(
            activity.text(
                "Never-learn rules (${rules.length()})",
                15f, activity.cream, true,
            ),
        )
        for (i in 0 until rules.length()) {
            // optString yields an empty string for a missing index, so reading an entry here does
            // not throw.
            val rule = rules.optString(i)
            c.addView(activity.text(rule, 13f, activity.muted))
        }
    }
}
