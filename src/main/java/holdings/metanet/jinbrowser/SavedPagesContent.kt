package holdings.metanet.jinbrowser

import android.widget.LinearLayout

internal class SavedPagesContent(
    private val list: List<MainActivity.SavedPage>,
    private val activity: MainActivity,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        for (p in list) {
            activity.row(
                c,
                p.title,
                p.route.replace("/", " › "),
                action = OpenSavedPageAction(activity, p),
            ).setOnLongClickListener {
                // Rebuilds from a fresh read of storage, not from `list`, and drops every entry
                // sharing this route.
                val keep = ArrayList<MainActivity.SavedPage>()
                for (o in activity.savedPages()) if (o.route != p.route) keep.add(o)
                activity.storeSavedPages(keep)
                activity.snack("Removed")
                activity.rerender()
                // Consumes the long press so no click follows.
                true
            }
        }
    }
}
