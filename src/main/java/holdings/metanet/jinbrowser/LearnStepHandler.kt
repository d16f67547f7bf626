/*
 * Renders a fetched lesson step. If the step is refused, it shows the reason and a way back;
 * otherwise it retitles the page header and pages through the step's text cards inside one host
 * layout. Each card view, and the later quiz, rebuilds that host through buildFrame, so only one
 * frame is on screen at a time. After the last card, showQuiz swaps in the check exercise, or
 * returns to the subject page when the step has no check.
 */
package holdings.metanet.jinbrowser

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

internal class LearnStepHandler(private val activity: MainActivity) :
    (JSONObject) -> Unit {
    override fun invoke(s: JSONObject) {
        if (!s.optBoolean("ok")) {
            activity.note(s.optString("reason")); activity.buttons(
                activity.content,
                activity.button("Back to School") { LearnStepBackAction(activity)() }
            ); return
        }
        (activity.content.getChildAt(0) as? TextView)?.text = s.optString("subjectTitle")
        // An empty card list becomes one blank card, so showCard(0) always has a valid index and
        // the first card is also the last.
        val cards = activity.strs(s.optJSONArray("cards")).ifEmpty { listOf("") }
        val pg = s.optJSONObject("progress") ?: JSONObject()
        val host = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        activity.content.addView(host)
        // showCard is declared before it is assigned so LessonShower can reach itself through the
        // provider lambda. That lambda only runs on button clicks, which happen after the
        // assignment.
        lateinit var showCard: (Int) -> Unit
        showCard = LessonShower(cards, activity, s, host, pg) { showCard }
        showCard(0)
    }

    companion object {
        // The lesson frame — unit, position, progress bar — built fresh so a replay
        // after a wrong quiz answer re-renders it instead of stacking fields on
        // the page already drawn.
        internal fun buildFrame(
            layout: LinearLayout,
            activity: MainActivity,
            step: JSONObject,
            progress: JSONObject
        ): LinearLayout {
            layout.removeAllViews()
            layout.addView(
                activity.text(
                    "${step.optString("unit")} · lesson ${step.optInt("position")} of ${step.optInt("unitSteps")}",
                    13f, activity.muted
                )
            )
            layout.addView(
                activity.progressBar(progress.optInt("done"), progress.optInt("total")),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            return layout
        }

        internal fun showQuiz(
            step: JSONObject,
            activity: MainActivity,
            layout: LinearLayout,
            progress: JSONObject
        ) {
            val check = step.optJSONObject("check") ?: return activity.open("school/subject/" + step.optString("subject"))
            // The cards give way to the check exercise under a fresh frame.
            val frame = buildFrame(layout, activity, step, progress)
            activity.exerciseUi(
                frame, check, JSONObject()
                    .put("stepId", step.optString("id")),
                QuizResultHandler(frame, activity, step, layout, progress)
            )
        }
    }
}
