package holdings.metanet.jinbrowser

import holdings.metanet.jincore.Api
import org.json.JSONObject

/** Renders the downloads reply: an empty card when there are no items, else a
 *  card per unavailable release, the reply card, then each sorted item whose
 *  URL passes [HomeReleases.safeUrl], and a note on when signatures were checked. */
internal class DownloadsCallback(private val activity: MainActivity) :
    (List<Api.Reply>) -> Unit {
    override fun invoke(list: List<Api.Reply>) {
        // Only the first reply is read. An empty list throws here instead of showing the empty
        // card.
        val reply = list[0]
        val items = activity.objs(reply.json?.optJSONArray("items"))
        if (items.isEmpty()) {
            activity.card { DownloadsEmptyNote(activity)(it) }
            return
        }
        val sorted = items.sortedWith(AndroidFirstComparator())
        // Filtering after the sort keeps the descending order among the items that are listed.
        val safe = sorted.filter { HomeReleases.safeUrl(it.optString("url")) }

        // The releases shown are the ones an Update on this screen works from.
        val releases = HomeReleases.parse(reply.json)
        activity.knownReleases = releases
        // Unavailable-release cards are added before the reply card, so they appear above it.
        for (release in releases
            .filter { HomeReleases.unavailable(it) }) {
            activity.card { ReleaseUnavailable(activity, release)(it) }
        }

        activity.card { ReleaseInstallList(activity, reply)(it) }
        safe.forEach { item -> activity.card { ReleaseCard(item, activity)(it) } }

        reply.json?.optString("checkedAt")
            ?.let { activity.ago(it) }
            ?.let { activity.note("Signatures checked ${it} ago. Only files whose signature and hash verify are listed.") }
    }
}
