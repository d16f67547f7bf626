package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Opens the "privacy" route, then dismisses the sheet.
 */
internal class PrivacyRouteAction(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        activity.open("privacy")
        // Dismissal waits for open; a throw from open keeps the sheet up.
        dialog.dismiss()
    }
}
