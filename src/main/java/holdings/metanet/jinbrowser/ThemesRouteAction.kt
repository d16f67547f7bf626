package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Opens the "themes" route, then dismisses the sheet.
 */
internal class ThemesRouteAction(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        activity.open("themes")
        // Runs after open; an exception from open leaves the sheet visible.
        dialog.dismiss()
    }
}
