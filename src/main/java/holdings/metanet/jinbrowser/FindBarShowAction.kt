package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Dismisses the sheet, then shows the find-in-page bar.
 */
internal class FindBarShowAction(
    private val dialog: BottomSheetDialog,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // Unlike the sibling items, the sheet is dismissed before the find bar is shown.
        dialog.dismiss()
        activity.showFindBar()
    }
}
