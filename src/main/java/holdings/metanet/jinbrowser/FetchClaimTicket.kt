/*
 * Checks a claim ticket with the court and applies the reply to the activity through activity.ui.
 * Replies for an outdated token or a finishing activity are dropped; success stores rootId and
 * login, while refusal restarts the claim.
 */
package holdings.metanet.jinbrowser

import android.net.Uri
import holdings.metanet.jincore.JinResolver
import org.json.JSONObject

internal class FetchClaimTicket(
  private val ticket: String,
  private val activity: MainActivity,
  private val myToken: Int,
) : Function0<Unit> {
    override fun invoke() {
        try {
          // The ticket is URI-encoded so characters such as & or = stay inside the query value.
          val (code, body) = JinResolver.get("https://api.example/v1/court/owner/github/native/ticket?ticket=${Uri.encode(ticket)}")
          // Parsed here, so a 200 that isn't JSON (a proxy's error page) goes to the catch below.
          val json = if (code == 200) JSONObject(body) else JSONObject()
          activity.ui.post {
            if (myToken != activity.token || activity.isFinishing) return@post
            when (code) {
              200 -> {
                if (json.optBoolean("ok")) {
                  activity.claimTicket = null
                  val rootId = json.optString("rootId")
                  val login = json.optString("login")
                  // Empty fields leave the earlier saved value untouched, both in memory and in
                  // claimStore.
                  if (rootId.isNotEmpty()) {
                    activity.claimRootId = rootId
                    activity.claimStore().edit().putString("rootId", rootId).apply()
                  }
                  if (login.isNotEmpty()) {
                    activity.claimLogin = login
                    activity.claimStore().edit().putString("login", login).apply()
                  }
                  activity.claimResultScreen(json)
                } else {
                  // Falls back from spoken to error to a fixed text, so {"ok":false,"error":"x"}
                  // shows "x".
                  val msg = json.optString("spoken", json.optString("error", "Claim failed - try again."))
                  activity.snack(msg)
                  activity.startClaim()
                }
              }
              else -> activity.snack("Not finished yet - the court is still working. Tap Check now.")
            }
          }
        } catch (e: Exception) {
          // Reached when the fetch throws or its 200 isn't JSON.
          activity.ui.post { activity.snack("The court didn't answer - try again.") }
        }
    }
}
