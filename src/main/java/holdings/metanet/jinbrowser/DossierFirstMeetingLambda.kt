/*
 * Handles the dossier reply by opening the dossier screen when ok carries a dossier, and otherwise
 * adding the pending card.
 */
package holdings.metanet.jinbrowser

import org.json.JSONObject

class DossierFirstMeetingLambda(
    private val requestId: Int,
    private val activity: MainActivity,
) : (Int, JSONObject) -> Unit {
    override fun invoke(code: Int, r: JSONObject) {
        // Ignores replies from a stale request or a finishing activity.
        if (requestId != activity.token || activity.isFinishing) return
        if (r.optBoolean("ok") && r.optJSONObject("dossier") != null) {
            activity.dossierScreen(r.optJSONObject("dossier")!!)
            return
        }
        activity.card { DossierPendingLambda(activity)(it) }
    }
}
