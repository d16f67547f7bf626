package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Toggles the bookmark for the current route, reports it, then dismisses the sheet.
 */
internal class BookmarkToggleAction(
    private val activity: MainActivity,
    private val marked: Boolean,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        activity.browse.toggleBookmark(activity.route)
        // The message uses marked, fixed when this item was built, so it reflects the state before
        // toggling.
        activity.snack(if (marked) "Bookmark removed" else "\u2605 Bookmarked")
        dialog.dismiss()
    }
}
