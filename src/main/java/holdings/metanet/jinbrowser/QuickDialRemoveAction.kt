/*
 * Removes every quick dial entry whose route matches the tapped one, closes the sheet, shows
 * Removed, and redraws the screen only if home is the current route.
 */
package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog
import holdings.metanet.jinbrowser.MainActivity.QuickDial

internal class QuickDialRemoveAction(private val activity: MainActivity, private val dialog: BottomSheetDialog, private val dial: QuickDial) : Function0<Unit> {
    override fun invoke() { with(activity) {
        storeQuickDial(quickDial().filterNot {
            it.route == dial.route
        })
        dialog.dismiss()
        activity.snack("Removed")
        if (activity.route == "home") {
            activity.rerender()
        }
    }}
}
