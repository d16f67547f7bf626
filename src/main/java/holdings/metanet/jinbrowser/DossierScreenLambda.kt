/*
 * Renders one fact card with label, value and source lines, a correction input, and three buttons.
 * Each button calls sendReview with this id and a different action.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import org.json.JSONObject

/** One dossier fact with its review buttons. */
class DossierScreenLambda(
    private val activity: MainActivity,
    private val item: JSONObject,
    private val id: String,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        c.addView(activity.text(item.optString("label"), 16f, activity.cream, true))
        c.addView(activity.text(item.optString("value"), 14f, activity.gold))
        c.addView(activity.text("Source: ${item.optString("source")}", 12f, activity.muted))
        // The input is read only when Correct is tapped; Forget and Never learn send null instead.
        val fix = activity.input("Corrected value (only for Correct)").also { c.addView(it) }
        activity.buttons(c,
            activity.button("Correct") { activity.sendReview(id, "correct", fix.text.toString()) },
            activity.button("Forget", false) { activity.sendReview(id, "forget", null) },
            activity.button("Never learn", false) {
                activity.sendReview(id, "never-learn", null)
            },
        )
    }
}
