/*
 * Card body for one course module: a wrapped gold title, then for each lesson a bold title with
 * 12dp padding above and 2dp below, followed by its body text.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import org.json.JSONObject

internal class CourseModuleBody(
    private val activity: MainActivity,
    private val m: JSONObject,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text(m.optString("title"), 17f, activity.gold, bold = true, wrap = true))
        activity.objs(m.optJSONArray("lessons")).forEach { lesson ->
            c.addView(activity.text(lesson.optString("title"), 15f, activity.cream, bold = true)
                .apply { setPadding(0, activity.dp(12), 0, activity.dp(2)) })
            // Lesson bodies are selectable so their text can be copied.
            c.addView(activity.text(lesson.optString("body"), 14f, activity.cream)
                .apply { setTextIsSelectable(true) })
        }
    }
}
