package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Opens the "settings" route, then dismisses the sheet.
 */
internal class SettingsRouteAction(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        activity.open("settings")
        // Skipped if open throws, so the sheet would stay over the page.
        dialog.dismiss()
    }
}
