package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Opens the "reader" route, then dismisses the sheet.
 */
internal class ReaderRouteAction(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        activity.open("reader")
        // The sheet closes after open returns; an exception from open skips this.
        dialog.dismiss()
    }
}
