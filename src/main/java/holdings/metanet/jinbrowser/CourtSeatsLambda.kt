package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import holdings.metanet.jincore.Api

/** The seats card: one row per seat, with kingdom and role, and its status when set. */
class CourtSeatsLambda(
    private val activity: MainActivity,
    private val reply: Api.Reply,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        for (s in activity.objs(reply.json?.optJSONArray("seats"))) {
            val name = s.optString("name")
            // A blank kingdom or role is dropped, so no stray separator appears. A seat with only
            // a role shows just the role.
            val detail = listOf(s.optString("kingdom"), s.optString("role")).filter { it.isNotBlank() }
                .joinToString(" · ")
            // A blank status becomes null, so that row gets no dot.
            val dot = s.optString("status").takeIf { it.isNotBlank() }
            activity.row(c, name, detail, dot)
        }
    }
}
