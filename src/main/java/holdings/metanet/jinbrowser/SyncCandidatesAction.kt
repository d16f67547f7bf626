package holdings.metanet.jinbrowser

import holdings.metanet.jincore.DeviceKey
import holdings.metanet.jincore.DeviceSignin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Signs and posts the known candidates to the court, one request per batch, and stops at
 * the first batch that fails. The result is reported back on the UI handler; in quiet
 * mode only a failure is shown.
 */
internal class SyncCandidatesAction(
    private val known: List<String>,
    private val activity: MainActivity,
    private val quiet: Boolean,
) : () -> Unit {
    override fun invoke() {
        val devicePub = DeviceKey.publicKeyB64()
        val fingerprint = DeviceSignin.fingerprint(devicePub)
        var failure: String? = null
        var pushed = 0
        for ((mode, batch) in DeviceSignin.candidateBatches(known)) {
            // Taken per batch, so each request carries a fresh timestamp and a signature made over
            // that same value.
            val ts = System.currentTimeMillis()
            val body = JSONObject()
                .put("devicePub", devicePub)
                .put("ts", ts)
                .put("sig", DeviceKey.sign(DeviceSignin.authText("jin-candidates", fingerprint, ts)))
                .put("paymails", JSONArray(batch))
                .put("mode", mode)
            // Reply kinds other than Answered and Silent neither count nor stop the loop.
            when (val r = DeviceSignin.postSigned("candidates", body)) {
                is DeviceSignin.CourtReply.Answered -> {
                    // Any non-200 answer ends the run; the batches already accepted stay pushed,
                    // but only the failure note is shown.
                    if (r.code == 200) pushed += batch.size else { failure = r.note(); break }
                }
                is DeviceSignin.CourtReply.Silent -> { failure = r.note(); break }
                else -> {}
            }
        }
        // For example, 30 known candidates with every batch answered 200 gives "Court now checks
        // 30 of 30 candidates at sign-in."
        val msg = failure ?: "Court now checks $pushed of ${known.size} candidates at sign-in."
        activity.ui.post {
            activity.syncingCandidates = false
            // Quiet mode hides only the success message; a failure is always shown.
            if (!quiet) activity.snack(msg) else if (failure != null) activity.snack(msg)
            // The cache is dropped so the accounts page reloads rather than showing stale data.
            activity.accountsCache = null
            if (activity.route == "accounts") activity.loadAccounts()
        }
    }
}
