package holdings.metanet.jinbrowser

import android.widget.LinearLayout

/** Lists the recently looked-up names, each opening its paymail page. */
internal class RecentNamesPanel(
    private val recent: List<String>,
    private val activity: MainActivity,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        // Rows follow list order; an empty list adds nothing.
        for (x in recent)
            activity.row(c, "$x.bsv", "$x@paymail.example", action = OpenPaymailAction(activity, x))
    }
}
