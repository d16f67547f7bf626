/*
 * Adds one row per bookmark to a container. Tapping a row opens the bookmark, and a long press
 * opens its folder and options sheet.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

internal class BookmarkListBuilder(
    private val bookmarks: List<Browse.Entry>,
    private val activity: MainActivity,
) : (LinearLayout) -> Unit {
    override fun invoke(c: LinearLayout) {
        for (b in bookmarks) {
            val folder = activity.bookmarkFolderOf(b.route)
            // The subtitle is the route with slashes shown as " › ", plus the folder if one is
            // set. For example, route a/b in folder Work gives "a › b · Work". A blank result
            // becomes null.
            val sub = listOf(b.route.replace("/", " › "), folder)
                .filterNotNull().joinToString(" · ").ifBlank { null }
            val row = activity.row(c, "★ " + b.title, sub) { OpenBookmarkAction(activity, b)() }
            row.setOnLongClickListener {
                activity.bookmarkFolderSheet(b.route, b.title)
                // Returning true consumes the long press, so the click handler does not also run.
                true
            }
        }
    }
}
