/*
 * Fills the bookmark options sheet for one route. An Open row always comes first and a Remove row
 * always comes last. Between them it lists each saved folder, with a check mark on the folder that
 * holds this bookmark. When no folders exist, a single New folder row appears there instead. Each
 * row gets its own action object, which holds the sheet so it can dismiss it.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog

// Bookmark options: open it, toggle its folder (or create a first folder), or remove it.
internal class BookmarkFolderSheetContent(
    private val activity: MainActivity,
    private val title: String,
    private val route: String,
) : (LinearLayout, BottomSheetDialog) -> Unit {
    override fun invoke(box: LinearLayout, d: BottomSheetDialog) {
        box.addView(activity.sheetRow("Open", title, BookmarkFolderOpenAction(activity, route, d)))
        val folders = activity.bookmarkFolders()
        if (folders.isNotEmpty()) {
            for (folder in folders) {
                // At most one folder matches. Passing on lets the action clear the folder instead
                // of assigning it again.
                val on = activity.bookmarkFolderOf(route) == folder
                box.addView(
                    activity.sheetRow(
                        (if (on) "✓ " else "") + folder, null,
                        BookmarkFolderAssignAction(activity, route, on, folder, d),
                    )
                )
            }
        } else {
            // With no folders there is nothing to assign, so this row offers to create one.
            box.addView(activity.sheetRow("New folder…", null, BookmarkFolderNewFolderAction(d, activity)))
        }
        box.addView(
            activity.sheetRow("Remove bookmark", null, BookmarkFolderRemoveAction(activity, route, title, d))
        )
    }
}
