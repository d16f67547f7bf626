package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Opens the "updates" route, then dismisses the sheet.
 */
internal class UpdatesRouteAction(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        activity.open("updates")
        // Dismissal follows open; if open throws, the sheet is left showing.
        dialog.dismiss()
    }
}
