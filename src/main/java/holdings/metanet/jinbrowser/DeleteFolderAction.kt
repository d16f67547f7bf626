/*
 * Closes the new folder sheet and opens the folder list, where tapping a folder deletes it.
 */
package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class DeleteFolderAction(
    private val dialog: BottomSheetDialog,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        activity.sheet(FolderCountSheet(activity))
    }
}
