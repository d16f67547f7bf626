package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Opens the "bookmarks" route, then dismisses the sheet.
 */
internal class BookmarksRouteAction(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        activity.open("bookmarks")
        // The sheet is dismissed after open; an exception there skips dismissal.
        dialog.dismiss()
    }
}
