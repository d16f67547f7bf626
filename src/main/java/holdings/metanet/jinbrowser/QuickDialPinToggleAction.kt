package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Toggles the quick-dial pin for the current route, then dismisses the sheet.
 */
internal class QuickDialPinToggleAction(
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        // The route is read at tap time, so the pin follows whichever page is current then.
        activity.toggleQuickDialPin(activity.route)
        dialog.dismiss()
    }
}
