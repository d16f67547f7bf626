package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Opens the "names" route, then dismisses the sheet.
 */
internal class NamesRouteAction(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        // The sheet closes only once open completes; a throw skips dismissal.
        activity.open("names")
        dialog.dismiss()
    }
}
