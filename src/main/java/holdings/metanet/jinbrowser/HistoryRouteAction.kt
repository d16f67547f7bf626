package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Opens the "history" route, then dismisses the sheet.
 */
internal class HistoryRouteAction(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        activity.open("history")
        // Runs after open returns; if open throws, the sheet stays visible.
        dialog.dismiss()
    }
}
