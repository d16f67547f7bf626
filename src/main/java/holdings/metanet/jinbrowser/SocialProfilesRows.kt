package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import holdings.metanet.jincore.Api

class SocialProfilesRows(private val owner: MainActivity, private val r: Api.Reply) : (LinearLayout) -> Unit {
    override fun invoke(rs: LinearLayout) {
        // Subtitle joins the non-blank kingdom and role, e.g. "North · Scribe", or just "Scribe"
        // when kingdom is blank.
        owner.objs(r.json?.optJSONArray("profiles")).forEach { o ->
                        owner.row(rs, o.optString("name"), listOf(o.optString("kingdom"), o.optString("role"))
                            .filter { it.isNotBlank() }.joinToString(" · "), "${o.optInt("graduations")} 🎓")
                    }
    }
}
