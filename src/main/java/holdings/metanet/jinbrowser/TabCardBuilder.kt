package holdings.metanet.jinbrowser

import android.view.Gravity
import android.widget.LinearLayout

/**
 * One tab card on the tabs page: title, group pill, a close mark when there is more than
 * one tab, and how many screens deep the tab is. Tapping the card switches to the tab.
 */
internal class TabCardBuilder(
    private val activity: MainActivity,
    private val i: Int,
    private val top: String,
    private val tabContents: ArrayList<String>,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        val t = LinearLayout(activity); t.orientation = LinearLayout.HORIZONTAL; t.gravity = Gravity.CENTER_VERTICAL
        // A dot and gold text mark the current tab; other tabs use cream.
        t.addView(
            activity.text(
                (if (i == activity.curTab) "● " else "") + activity.browse.titleFor(top), 16f,
                if (i == activity.curTab) activity.gold else activity.cream, true
            ), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        )
        // The pill appears only when this tab has a group name.
        activity.tabGroupNames.getOrNull(i)?.let { g ->
            val badge = activity.pill(g, activity.gold); badge.setPadding(activity.dp(10), activity.dp(3), activity.dp(10), activity.dp(3))
            t.addView(badge)
        }
        // The close mark appears only when there are other tabs, so the last tab cannot be closed
        // from its card.
        if (activity.tabs.size > 1) {
            val close = activity.text("✕", 18f, activity.muted)
            close.setPadding(activity.dp(12), activity.dp(4), activity.dp(4), activity.dp(4))
            close.setOnClickListener { activity.closeTab(i) }
            t.addView(close)
        }
        c.addView(t)
        // Every entry except the tabs screen itself counts.
        val screens = tabContents.count { it != "tabs" }
        // For example, ["home", "tabs", "page"] shows "2 screens deep".
        c.addView(activity.text("$screens screens deep", 12f, activity.muted))
        // Tap switches to the tab; long-press opens its group sheet.
        c.setOnClickListener { activity.switchTab(i) }
        // Returning true consumes the long-press, so the tap handler does not also fire.
        c.setOnLongClickListener { activity.tabGroupSheet(i); true }
    }
}
