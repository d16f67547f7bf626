package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Opens the "layers" route, then dismisses the sheet.
 */
internal class LayersRouteAction(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        activity.open("layers")
        // Dismissal waits for open; a throw from open leaves the sheet up.
        dialog.dismiss()
    }
}
