/*
 * Removes a bookmark from its options sheet by toggling it in the browse store, confirms with a
 * snackbar naming it, closes the sheet and redraws.
 */
package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class BookmarkFolderRemoveAction(
    private val activity: MainActivity,
    private val route: String,
    private val title: String,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        activity.browse.toggleBookmark(route)
        activity.snack("Removed $title")
        dialog.dismiss()
        activity.rerender()
    }
}
