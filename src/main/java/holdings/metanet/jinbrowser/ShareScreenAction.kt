package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Shares the screen, then dismisses the sheet.
 */
internal class ShareScreenAction(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        activity.shareScreen()
        // Runs after shareScreen returns; a throw there leaves the sheet open.
        dialog.dismiss()
    }
}
