package holdings.metanet.jinbrowser

import holdings.metanet.jincore.DeviceKey
import holdings.metanet.jincore.DeviceSignin
import org.json.JSONArray
import org.json.JSONObject

/**
 * "Your accounts": asks the court, page by page and signed with this device's key, for the
 * accounts it lists for this device. Reads on the worker thread, shows on the UI thread, and
 * keeps what loaded even when a later page fails.
 */
internal class LoadAccountsAction(private val activity: MainActivity) : () -> Unit {

    /**
     * Runs on the worker thread. Errors never discard pages that already loaded; only the final
     * result is posted to the UI.
     */
    override fun invoke() {
        val devicePub = DeviceKey.publicKeyB64()
        val fp = DeviceSignin.fingerprint(devicePub)
        val all = JSONArray()
        val skipped = JSONArray()
        var matched = 0
        var totalCandidates = 0
        var recovery = ""
        var errNote: String? = null
        var page = 0
        while (true) {
            // Each page gets a fresh timestamp and signature over "jin-accounts", the fingerprint
            // and that timestamp.
            val ts = System.currentTimeMillis()
            val body = JSONObject().put("devicePub", devicePub).put("ts", ts)
                .put("sig", DeviceKey.sign(DeviceSignin.authText("jin-accounts", fp, ts)))
                .put("page", page).put("pageSize", 200)
            val r = DeviceSignin.postSigned("accounts", body)
            // A silent court ends paging and keeps its note for the UI.
            if (r is DeviceSignin.CourtReply.Silent) { errNote = r.note(); break }
            // Any other non-answer repeats the same page; the page number is not advanced.
            if (r !is DeviceSignin.CourtReply.Answered) continue
            if (r.code != 200) { errNote = r.note(); break }
            val res = r.body
            activity.objs(res.optJSONArray("accounts")).forEach { all.put(it) }
            // "matched" is summed across pages; "skipped" collects every page's entries.
            val cov = res.optJSONObject("coverage")
            if (cov != null) {
                activity.objs(cov.optJSONArray("skipped")).forEach { skipped.put(it) }
                matched += cov.optInt("matched")
            }
            // If a page omits totalCandidates, the earlier value stands.
            totalCandidates = res.optInt("totalCandidates", totalCandidates)
            // Only a non-blank recovery replaces the earlier one, so the last one given wins.
            if (res.optString("recovery").isNotBlank()) recovery = res.optString("recovery")
            // The pre-increment allows pages 0 to 500: at most 501 requests, or 100,200 accounts
            // at 200 per page.
            if (!res.optBoolean("hasMore") || ++page > 500) break
        }
        activity.ui.post {
            // The error replaces the list only when nothing loaded at all.
            if (errNote != null && all.length() == 0) activity.snack("Couldn't load accounts: $errNote")
            else {
                // Both "checked" and "totalCandidates" carry the court's candidate total.
                activity.accountsCache = JSONObject().put("for", activity.signedIn())
                    .put("accounts", all)
                    .put("coverage", JSONObject().put("checked", totalCandidates).put("matched", matched)
                        .put("skipped", skipped).put("totalCandidates", totalCandidates))
                    .put("recovery", recovery)
                if (errNote != null) activity.snack("$errNote (showing what loaded)")
            }
            if (activity.route == "accounts") activity.rerender()
        }
    }
}
