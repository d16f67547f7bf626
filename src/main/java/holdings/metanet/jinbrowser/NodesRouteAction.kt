package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Opens the "nodes" route, then dismisses the sheet.
 */
internal class NodesRouteAction(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        activity.open("nodes")
        // The sheet closes only once open returns without throwing an exception.
        dialog.dismiss()
    }
}
