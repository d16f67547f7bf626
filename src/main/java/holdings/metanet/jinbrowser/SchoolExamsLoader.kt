/*
 * Renders the exams page from a courses reply and an academies reply. It adds an academies card
 * only when there are academies, then a section and a card for each course domain.
 */
package holdings.metanet.jinbrowser

import holdings.metanet.jincore.Api

import org.json.JSONObject

class SchoolExamsLoader(
    private val activity: MainActivity,
) : (List<Api.Reply>) -> Unit {
    override fun invoke(all: List<Api.Reply>) {
        // The replies must come in this order, and a list with fewer than two entries throws.
        val courseReply = all[0]; val acadReply = all[1]
        activity.objs(acadReply.json?.optJSONArray("academies")).takeIf { it.isNotEmpty() }?.let { acs ->
            activity.card(body = SchoolExamsAcademiesRow(acs, activity))
        }
        // Active courses, grouped by domain in sorted order.
        val active = activity.objs(courseReply.json?.optJSONArray("courses")).filter { it.optString("status", "active") == "active" }
        // A course with no status counts as active, and a blank domain is filed under "general".
        active.groupBy { o -> o.optString("domain").ifBlank { "general" } }.toSortedMap().forEach { (domain, list) ->
            activity.section("${Api.seatName(domain)} · ${list.size}")
            activity.card(body = CoursesByDomainRows(list, activity))
        }
    }
}
