package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Opens the "ask" route, then dismisses the sheet.
 */
internal class AskRouteAction(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        activity.open("ask")
        // Runs after open returns; if open throws, the sheet remains showing.
        dialog.dismiss()
    }
}
