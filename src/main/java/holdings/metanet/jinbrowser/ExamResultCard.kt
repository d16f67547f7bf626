package holdings.metanet.jinbrowser

import android.widget.LinearLayout

import org.json.JSONObject

/**
 * The result render after a successful submit. "You got X of Y right" in
 * gold; an encouragement line; a muted line when some answers are read by
 * a person; a "Back to the course" button.
 */
class ExamResultCard(
    private val activity: MainActivity,
    private val right: Int,
    private val scored: List<JSONObject>,
    private val r: JSONObject,
    private val id: String,
) : (LinearLayout) -> Unit {

    override fun invoke(c: LinearLayout) {
        c.addView(activity.text("You got $right of ${scored.size} right", 22f, activity.gold, true, true))
        c.addView(activity.text(if (r.optBoolean("passed")) "Passed" else "Not passed", 16f, activity.cream, true))
        scored.forEachIndexed { i, o -> c.addView(activity.text("Question ${i + 1}: " + if (o.optBoolean("ok")) "✓ right" else "✗ wrong", 14f, activity.cream)) }
        // An empty scored list never counts as full marks. For example, 0 of 0 gets the retry
        // line.
        val msg = if (right == scored.size && scored.isNotEmpty())
            "Every scored idea is right — beautiful work."
        else
            "Read the lessons again and try another attempt."
        c.addView(activity.text(msg, 14f, activity.cream))
        // Only the key's presence matters; its value is never shown.
        if (r.has("unscoredNote")) {
            c.addView(
                activity.text(
                    "Some answers are read by a person, so they are not counted above.",
                    13f,
                    activity.muted,
                ),
            )
        }
        activity.buttons(c, activity.button("Back to the course") { BackToCourseAction(activity, id)() })
    }
}
