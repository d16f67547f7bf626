/*
 * Draws card i of a lesson: it rebuilds the frame in the host, adds the lesson card, then a Back
 * button (except on the first card) and a full-width forward button. The forward label is Next
 * before the last card. On the last card it is Quick check when the step has a non-null check, and
 * Done otherwise.
 */
package holdings.metanet.jinbrowser

import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject

internal class LessonShower(
    private val cards: List<String>,
    private val activity: MainActivity,
    private val s: JSONObject,
    private val host: LinearLayout,
    private val pg: JSONObject,
    private val showCard: () -> ((Int) -> Unit)
) : (Int) -> Unit {
    override fun invoke(i: Int) {
                val k = LearnStepHandler.buildFrame(host, activity, s, pg)
                val last = i == cards.size - 1
                activity.card(k, LessonCard(activity, s, cards, i, last))
                // Back goes through the provider, which returns this same shower, and redraws card
                // i - 1.
                if (i > 0) k.addView(activity.button("Back", false) { showCard()(i - 1) })
                k.addView(
                    activity.button(
                        when {
                            !last -> "Next"; s.has("check") && !s.isNull("check") -> "Quick check"; else -> "Done"
                        }
                    ) { LessonNextAction(last, showCard, i, s, activity, host, pg)() }, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = activity.dp(8)
                    })
    }
}
