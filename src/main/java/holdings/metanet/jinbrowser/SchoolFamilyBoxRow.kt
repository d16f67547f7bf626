/*
 * Adds one gold heading line to the given layout, showing the learner's name and grade joined by a
 * dot.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import org.json.JSONObject

internal class SchoolFamilyBoxRow(private val activity: MainActivity, private val learner: JSONObject) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text("${learner.optString("name")} · ${learner.optString("grade")}", 17f, activity.gold, true))
    }

}
