package holdings.metanet.jinbrowser

import holdings.metanet.jincore.DeviceSignin
import org.json.JSONObject

/**
 * A task that runs github link off the UI thread.
 */
class GitHubLinkTask(private val claimId: String, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Asks the court to start a GitHub proof for the claim and opens the returned
        // authorize URL outside the app.
        try {
            val req = JSONObject().put("claimId", claimId).put("provider", "github")
            // This is a blocking network call, so it runs off the UI thread. Results are posted
            // back through activity.ui.
            val (status, r) = DeviceSignin.postTo("https://api.example/v1/court/owner/claim/v2/proof/start", req)
            activity.ui.post {
                when {
                    // A 503 means the court has no GitHub proof set up.
                    status == 503 -> activity.snack("GitHub linking isn't set up on the court. You don't need it to claim.")
                    status == 200 && r.optBoolean("ok") -> activity.openOutside(r.optString("authorizeUrl"))
                    else -> activity.snack(r.optString("spoken", "GitHub linking isn't available right now."))
                }
            }
        } catch (_: Exception) {
            // Any failure, network errors included, ends in the same retry message.
            activity.ui.post { activity.snack("The court didn't answer - try again.") }
        }
    }
}
