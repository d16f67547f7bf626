/*
 * Assigns a bookmark to a folder from the options sheet, or clears it when it is already in that
 * folder, then closes the sheet and redraws.
 */
package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class BookmarkFolderAssignAction(
    private val activity: MainActivity,
    private val route: String,
    private val on: Boolean,
    private val name: String,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        // Because on is true, tapping the checked folder again unfiles the bookmark by passing
        // null.
        activity.setBookmarkFolder(route, if (on) null else name)
        dialog.dismiss()
        activity.rerender()
    }
}
