package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Starts a camera scan, then dismisses the sheet.
 */
internal class ScanStartAction(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        activity.startScan()
        // Dismissal follows startScan; an exception from startScan leaves the sheet open.
        dialog.dismiss()
    }
}
