/*
 * Serves as a no-argument callback for a bottom-sheet menu entry that launches a separate screen
 * rather than changing the main route.
 */
package holdings.metanet.jinbrowser

import android.content.Intent

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Opens [HiveNodeActivity], then dismisses the sheet.
 */
internal class HiveNodeOpenAction(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        // The explicit intent names the target class directly and carries no extras.
        activity.startActivity(Intent(activity, HiveNodeActivity::class.java))
        dialog.dismiss()
    }
}
