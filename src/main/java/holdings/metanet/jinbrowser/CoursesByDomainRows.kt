/*
 * Adds one clickable row per course, lowest level first, each opening its course.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

import org.json.JSONObject

class CoursesByDomainRows(
    private val list: List<JSONObject>,
    private val activity: MainActivity,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        // Missing modules count as 0, and the pass threshold defaults to 0.7 and is truncated to a
        // whole percent, so 0.5 shows as 50%.
        list.sortedBy { it.optInt("level") }.forEach { o ->
            activity.row(c, o.optString("title"),
                "Level ${o.optInt("level")} · ${o.optJSONArray("modules")?.length() ?: 0} modules · pass ${(o.optDouble("passThreshold", 0.7) * 100).toInt()}%",
                click = CourseOpenAction(activity, o))
        }
    }
}
