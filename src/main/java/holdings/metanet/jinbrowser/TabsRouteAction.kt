package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Opens the "tabs" route, then dismisses the sheet.
 */
internal class TabsRouteAction(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        activity.open("tabs")
        // Runs only after open completes; a throw from open keeps the sheet.
        dialog.dismiss()
    }
}
