/*
 * Deletes one folder. It drops the folder from the saved list, unfiles each bookmark assigned to
 * it, resets the filter if it pointed there, then closes the sheet, confirms and redraws.
 */
package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

// Remove a folder — its bookmarks become unfiled, not deleted.
internal class RemoveFolderAction(
    private val activity: MainActivity,
    private val name: String,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        activity.saveBookmarkFolders(
            activity.bookmarkFolders().filter { it != name }
        )
        for (b in activity.browse.bookmarks()) {
            // Only bookmarks in the removed folder are changed; bookmarks in other folders keep
            // their assignment.
            if (activity.bookmarkFolderOf(b.route) == name) {
                activity.setBookmarkFolder(b.route, null)
            }
        }
        if (activity.bookmarkFolderFilter == name) {
            // The reset keeps the list from staying filtered by a folder that no longer exists.
            activity.bookmarkFolderFilter = ""
        }
        dialog.dismiss()
        activity.snack("Folder removed")
        activity.rerender()
    }
}
