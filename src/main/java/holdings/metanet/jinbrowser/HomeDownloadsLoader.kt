package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import holdings.metanet.jincore.Api

/** Fetches the court downloads list off the UI thread and repaints the Next
 *  card AND the releases row from the result. */
internal class HomeDownloadsLoader(
  private val activity: MainActivity,
  private val myToken: Int,
  private val nextCard: LinearLayout,
  private val relCard: LinearLayout,
) : Function0<Unit> {
    override fun invoke() {
        // A failed request becomes null and goes through the same parse and paint path.
        val reply: Api.Reply? = try {
          activity.api.get("/v1/court/downloads")
        } catch (e: Exception) {
          null
        }
        val json = reply?.json
        val rels = HomeReleases.parse(json)
        activity.ui.post {
          // Stale or finishing screens are not repainted, and their releases are not kept.
          if (myToken != activity.token || activity.isFinishing) return@post
          activity.knownReleases = rels
          activity.homePaintNext(nextCard, rels)
          // The last argument tells the row whether the server answered.
          activity.homePaintReleases(relCard, rels, json != null)
        }
    }
}
