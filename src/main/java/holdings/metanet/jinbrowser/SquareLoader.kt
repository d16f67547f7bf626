package holdings.metanet.jinbrowser

import holdings.metanet.jincore.Api

/**
 * Renders the square's posts (or an empty hint) plus a closing note on
 * how posts are signed.
 */
class SquareLoader(private val activity: MainActivity, private val me: String?) : (List<Api.Reply>) -> Unit {

    override fun invoke(list: List<Api.Reply>) {
        // Only the first reply is read, so the list must not be empty.
        val r = list[0]
        val posts = activity.objs(r.json?.optJSONArray("posts"))
        if (posts.isEmpty()) {
            activity.note("No posts yet. Be the first.")
        }
        for (p in posts) {
            activity.card { SquarePostCard(activity, p, me)(it) }
        }
        // The closing note shows even when there are no posts.
        activity.note(
            "Every post is signed by the poster's phone key, which their paymail's " +
                "identity key vouched for.",
        )
    }
}
