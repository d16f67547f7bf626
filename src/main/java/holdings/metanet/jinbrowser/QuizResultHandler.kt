/*
 * Reacts to a graded check by relabeling and rewiring the exercise's go button. A wrong answer
 * replays the quiz; a right answer moves to the next lesson when the response names one, and
 * otherwise goes back to the subject. Any certificate in the response is shown first under the
 * frame, whether or not the answer was correct.
 */
package holdings.metanet.jinbrowser

import android.net.Uri
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import org.json.JSONObject

internal class QuizResultHandler(
    private val frame: LinearLayout,
    private val activity: MainActivity,
    private val s: JSONObject,
    private val host: LinearLayout,
    private val pg: JSONObject
) :
    (JSONObject, Boolean, MaterialButton) -> Unit {
    override fun invoke(r: JSONObject, correct: Boolean, go: MaterialButton) {
        r.optJSONObject("certificate")?.let { cert ->
            frame.addView(
                activity.text(
                    "🎓 Unit complete: ${cert.optString("title")}" +
                        cert.optString("id").let { id -> if (id.isBlank()) "" else "\n$id" },
                    15f, activity.gold, true
                )
                    .apply {
                        setPadding(
                            0,
                            activity.dp(10),
                            0,
                            0
                        )
                    })
        }
        val next = r.optJSONObject("next")
        when {
            !correct -> {
                go.text = "Try again"; go.setOnClickListener {
                // showQuiz rebuilds the frame from scratch, so the retry does not stack on top of
                // the old result.
                LearnStepHandler.showQuiz(
                    s,
                    activity,
                    host,
                    pg
                )
            }
            }
            next != null -> {
                go.text = "Next lesson"; go.setOnClickListener {
                activity.open("school/learn/" + Uri.encode(next.optString("stepId")))
            }
            }
            else -> {
                go.text = "Back to subject"; go.setOnClickListener {
                activity.open("school/subject/" + s.optString("subject"))
            }
            }
        }
    }
}
