/*
 * Renders the end-of-review panel with the score and a button back to the school screen.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class SchoolReviewDone(private val activity: MainActivity, private val right: Ref.IntRef, private val items: List<JSONObject>) : (LinearLayout) -> Unit {
    override fun invoke(k: LinearLayout) {
        // The score is read from the shared counter at render time.
        k.addView(activity.text("Review done: ${right.element} of ${items.size} right", 18f, activity.gold, true))
        activity.buttons(k, activity.button("Back to School") { activity.open("school", true) })
    }

}
