package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Opens the "court" route, then dismisses the sheet.
 */
internal class CourtRouteAction(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        activity.open("court")
        // Runs only after open returns; if open throws, the sheet stays shown.
        dialog.dismiss()
    }
}
