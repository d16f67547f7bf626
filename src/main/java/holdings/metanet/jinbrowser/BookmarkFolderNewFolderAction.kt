/*
 * Closes the bookmark options sheet, then opens the sheet for naming a new folder.
 */
package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class BookmarkFolderNewFolderAction(
    private val dialog: BottomSheetDialog,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        activity.bookmarkNewFolderSheet()
    }
}
