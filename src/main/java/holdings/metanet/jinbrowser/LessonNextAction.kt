/*
 * Advances to the following card through the showCard provider, or, after the last card, opens the
 * quick check through showQuiz on the same host.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import org.json.JSONObject

internal class LessonNextAction(
    private val last: Boolean,
    private val showCard: () -> ((Int) -> Unit),
    private val i: Int,
    private val s: JSONObject,
    private val activity: MainActivity,
    private val host: LinearLayout,
    private val pg: JSONObject
) : () -> Unit {
    override fun invoke() {
        if (!last) showCard()(i + 1) else LearnStepHandler.showQuiz(s, activity, host, pg)
    }
}
