/*
 * Fills the course screen once the catalogue reply arrives. It finds the course by id, retitles
 * the screen, and adds a summary note, an exam button and one card per module.
 */
package holdings.metanet.jinbrowser

import holdings.metanet.jincore.Api
import android.widget.TextView

internal class CourseLoadedHandler(
    private val activity: MainActivity,
    private val id: String,
) : (List<Api.Reply>) -> Unit {
    override fun invoke(results: List<Api.Reply>) {
        // Only the first reply is read, and the course is the first catalogue entry whose id
        // matches.
        val c = activity.objs(results[0].json?.optJSONArray("courses"))
            .firstOrNull { it.optString("id") == id }
        // A course missing from the catalogue ends with only a note.
        if (c == null) { activity.note("This course isn't in the catalogue any more."); return }
        (activity.content.getChildAt(0) as? TextView)?.text = c.optString("title")
        val needs = activity.strs(c.optJSONArray("prerequisites"))
        // passThreshold is a fraction that defaults to .7; it is scaled to a percent and
        // truncated, so 0.755 shows as 75%.
        activity.note("Level ${c.optInt("level")} · version ${c.optInt("version")} · pass mark ${(c.optDouble("passThreshold", .7) * 100).toInt()}%" +
            if (needs.isEmpty()) "" else " · needs ${needs.joinToString(transform = CourseSeatNameMapper)}")
        activity.buttons(activity.content, activity.button("Take the exam", click = CourseExamAction(activity, id)))
        activity.objs(c.optJSONArray("modules")).forEachIndexed { i, m ->
            activity.section("Module ${i + 1}")
            activity.card(body = CourseModuleBody(activity, m))
        }
    }
}
