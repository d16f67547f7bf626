/*
 * Fills a sheet with one row per folder, showing how many bookmarks it holds. Tapping a row
 * removes that folder.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class FolderCountSheet(
    private val activity: MainActivity,
) : (LinearLayout, BottomSheetDialog) -> Unit {
    override fun invoke(box: LinearLayout, d: BottomSheetDialog) {
        for (f in activity.bookmarkFolders()) {
            // Each folder rescans every bookmark, so the work grows with folders times bookmarks.
            val n = activity.browse.bookmarks().count { activity.bookmarkFolderOf(it.route) == f }
            box.addView(activity.sheetRow(f, "$n saved", RemoveFolderAction(activity, f, d)))
        }
    }
}
