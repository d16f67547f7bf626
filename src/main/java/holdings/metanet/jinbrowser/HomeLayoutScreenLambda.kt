/*
 * Builds the home layout editor, with one row per section id in order showing its label, up and
 * down arrows and a Show/Hide toggle. Each control edits the shared order list or hidden set in
 * place, saves both through saveHomeLayout, then calls rerender.
 */
package holdings.metanet.jinbrowser

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

class HomeLayoutScreenLambda(
    private val order: MutableList<String>,
    private val activity: MainActivity,
    private val hidden: MutableSet<String>,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        order.forEachIndexed { i, id ->
            val label = activity.HOME_SECTION_LABELS.first { it.first == id }.second
            val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, activity.dp(8), 0, activity.dp(8)) }
            row.addView(
                activity.text(label, 16f, if (id in hidden) activity.muted else activity.cream),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            // The first row has no up arrow and the last row has no down arrow, so i - 1 and i + 1
            // stay in range.
            if (i > 0) row.addView(activity.text("↑", 20f, activity.gold).apply {
                setPadding(activity.dp(10), activity.dp(4), activity.dp(10), activity.dp(4))
                // For [a, b, c] and i = 2, removing gives [a, b] and inserting c at 1 gives [a, c,
                // b].
                setOnClickListener { order.removeAt(i); order.add(i - 1, id); activity.saveHomeLayout(order, hidden); activity.rerender() }
            })
            if (i < order.size - 1) row.addView(activity.text("↓", 20f, activity.gold).apply {
                setPadding(activity.dp(10), activity.dp(4), activity.dp(10), activity.dp(4))
                setOnClickListener { order.removeAt(i); order.add(i + 1, id); activity.saveHomeLayout(order, hidden); activity.rerender() }
            })
            row.addView(activity.text(if (id in hidden) "Show" else "Hide", 14f, activity.gold, true).apply {
                setPadding(activity.dp(14), activity.dp(4), activity.dp(4), activity.dp(4))
                setOnClickListener { if (id in hidden) hidden.remove(id) else hidden.add(id); activity.saveHomeLayout(order, hidden); activity.rerender() }
            })
            c.addView(row)
        }
    }
}
