package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Saves the current page, then dismisses the sheet.
 */
internal class SavePageAction(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        activity.saveCurrentPage()
        // Runs only if saveCurrentPage returns normally; otherwise the sheet stays open.
        dialog.dismiss()
    }
}
