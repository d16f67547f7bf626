package holdings.metanet.jinbrowser

import android.content.res.ColorStateList
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import org.json.JSONObject

/**
 * The node-status card: nodes online out of those enrolled, a state pill,
 * a progress bar for the fraction online, and below it the detail text of
 * [n] and how long ago it was checked.
 */
internal class NodeCard(
    private val n: JSONObject?,
    private val activity: MainActivity,
    private val online: Int,
    private val enrolled: Int,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        // Only an exact "UP" counts as up; a null n is not up.
        val up = n?.optString("state") == "UP"
        val head = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        head.addView(activity.text("$online", 44f, activity.gold, bold = true, mono = true))
        // Weight 1 fills the spare width, pushing the pill to the right edge.
        head.addView(activity.text("  of $enrolled enrolled\n  online now", 14f, activity.cream),
            LinearLayout.LayoutParams(0, -2, 1f))
        // A null n shows UNKNOWN; any other state is shown as text in red.
        head.addView(activity.pill(if (up) "UP" else n?.optString("state") ?: "UNKNOWN",
            if (up) activity.green else activity.red))
        c.addView(head)
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            // Max is at least 1, so zero enrolled still gives a valid bar; 3 online of 5 fills
            // 60%.
            max = maxOf(enrolled, 1); progress = online
            progressTintList = ColorStateList.valueOf(activity.green)
            progressBackgroundTintList = ColorStateList.valueOf(activity.surfaceHi)
        }
        c.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(10)).apply { topMargin = activity.dp(10); bottomMargin = activity.dp(6) })
        c.addView(activity.text(n?.optString("detail") ?: "", 14f, activity.cream))
        // The checked line appears only when ago gives a value.
        n?.optString("checkedAt")?.let { activity.ago(it) }?.let {
            c.addView(activity.text("Checked $it ago", 12f, activity.muted))
        }
    }
}
