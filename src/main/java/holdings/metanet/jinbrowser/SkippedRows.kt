/*
 * Lists each skipped paymail as a row with its reason after "Not listed:". Rows are wired to
 * NoAction, so tapping does nothing.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import org.json.JSONObject

internal class SkippedRows(private val skipped: List<JSONObject>, private val activity: MainActivity) :
    (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        skipped.forEach { s ->
            activity.row(c, s.optString("paymail"),
                "Not listed: ${s.optString("reason")}", action = NoAction)
        }
    }
}
