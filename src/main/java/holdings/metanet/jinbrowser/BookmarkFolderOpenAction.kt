/*
 * Opens the bookmark's route from its options sheet, then closes that sheet.
 */
package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class BookmarkFolderOpenAction(
    private val activity: MainActivity,
    private val route: String,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        activity.open(route)
        dialog.dismiss()
    }
}
