package holdings.metanet.jinbrowser

import android.content.res.ColorStateList
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import org.json.JSONObject

/** One exam question rendered into [c]: a "${n}." + prompt header, then either
 *  a [RadioGroup] of the `options` (one `RadioButton` per option, pre-checked
 *  if that's the saved answer) or, when there are no options, an input whose
 *  typed value is kept under this question's `id`. */
internal class ExamQuestionCard(
    private val activity: MainActivity,
    private val index: Int,
    private val item: JSONObject,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        // The index is zero-based but shown one-based: index 0 renders as "1.".
        c.addView(
            activity.text("${index + 1}. " + item.optString("prompt"), 16f, activity.cream, true)
        )
        val opts = activity.strs(item.optJSONArray("options"))
        if (opts.isNotEmpty()) {
            val group = RadioGroup(activity)
            opts.forEachIndexed { i, label ->
                val button = RadioButton(activity)
                button.text = label
                button.setTextColor(activity.cream)
                // Each button needs its own id so the RadioGroup keeps only one checked.
                button.id = View.generateViewId()
                button.buttonTintList = ColorStateList.valueOf(activity.gold)
                button.typeface = activity.th.bodyFont
                // Choice answers are Int option indexes. A String saved under this id leaves every
                // button unchecked.
                button.isChecked =
                    (activity.examAnswers[item.optString("id")] as? Int) == i
                button.setOnClickListener {
                    // The option's position is stored, not its label.
                    activity.examAnswers[item.optString("id")] = i
                }
                group.addView(button)
            }
            c.addView(group)
        } else {
            // The "computed" type only changes the hint. The value is still kept as text.
            val hint =
                if (item.optString("type") == "computed") "Write the number"
                else "Write your answer"
            // A saved String answer is restored on redraw. An Int saved under this id is ignored.
            val text = activity.input(hint, (activity.examAnswers[item.optString("id")] as? String) ?: "", 3)
            text.addTextChangedListener(AnswerWatcher(activity, item))
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.topMargin = activity.dp(6)
            c.addView(text, params)
        }
    }
}
