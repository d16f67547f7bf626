/*
 * Fills one lesson card with the step title, the current card's text scaled by the school text
 * setting, and an optional read-aloud button. On the last card only, it adds the step's example in
 * a nested card.
 */
package holdings.metanet.jinbrowser

import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject

internal class LessonCard(
    private val activity: MainActivity,
    private val s: JSONObject,
    private val cards: List<String>,
    private val i: Int,
    private val last: Boolean
) :
    (LinearLayout) -> Unit {
    override fun invoke(k: LinearLayout) {
        k.addView(activity.text(s.optString("title"), 20f, activity.gold, true, true).apply { setPadding(0, 0, 0, activity.dp(8)) })
        k.addView(activity.text(cards[i], activity.schoolScale() * 17f, activity.cream).apply { setLineSpacing(0f, 1.3f) })
        if (activity.schoolPref("aloud")) {
            k.addView(
                activity.button("🔊 Read aloud", false, ReadAloudAction(activity, s, cards, i)),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = activity.dp(6)
                })
        }
        val ex = s.optString("example")
        // optString returns the text "null" for a JSON null example, so that string is filtered
        // out along with blank values.
        if (last && ex.isNotBlank() && ex != "null") activity.card(k, ExampleCard(activity, ex))
    }
}
