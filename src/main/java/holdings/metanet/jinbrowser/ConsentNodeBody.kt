/*
 * Card body for one node's consent offer: a row naming the node, the offer's line, and an allow
 * button shown only until the offer is accepted.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import org.json.JSONObject

internal class ConsentNodeBody(
    private val activity: MainActivity,
    private val o: JSONObject,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        // A blank deviceName falls back to nodeId as the label, and the third column stays null
        // while not accepted.
        activity.row(c, o.optString("deviceName").ifBlank { o.optString("nodeId") },
            o.optString("nodeId"), if (o.optBoolean("accepted")) "✓ Allowed" else null)
        c.addView(activity.text(o.optString("line"), 14f, activity.cream))
        if (!o.optBoolean("accepted"))
            activity.buttons(c, activity.button("Allow on this node", click = ConsentAllowAction(activity, o)))
    }
}
