/*
 * Builds the new folder sheet. It holds a name field with margins, a Create folder row and, only
 * when folders already exist, a Delete a folder row that leads to the folder list.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class NewFolderSheet(
    private val activity: MainActivity,
) : (LinearLayout, BottomSheetDialog) -> Unit {
    override fun invoke(box: LinearLayout, d: BottomSheetDialog) {
        val folderInput = activity.input("Folder name", "")
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(activity.dp(22), activity.dp(8), activity.dp(22), 0) }
        box.addView(folderInput, lp)
        // The field itself is passed, not its text, so the action reads what was typed at the
        // moment of the tap.
        box.addView(activity.sheetRow("Create folder", null, CreateFolderAction(folderInput, activity, d)))
        if (activity.bookmarkFolders().isNotEmpty()) {
            box.addView(
                activity.sheetRow("Delete a folder", "Its bookmarks become unfiled", DeleteFolderAction(d, activity))
            )
        }
    }
}
