/*
 * Saves the trimmed text of the name box as the title of every quick dial entry that shares the
 * tapped route.
 */
package holdings.metanet.jinbrowser

import android.widget.EditText
import com.google.android.material.bottomsheet.BottomSheetDialog
import holdings.metanet.jinbrowser.MainActivity.QuickDial

internal class QuickDialRenameAction(private val text: EditText, private val activity: MainActivity, private val dialog: BottomSheetDialog, private val dial: QuickDial) : Function0<Unit> {
    override fun invoke() { with(activity) {
        val n = text.text.toString().trim()
        // A blank or whitespace-only name changes nothing and shows no snackbar, yet the sheet
        // still closes and home is still redrawn.
        if (n.isNotEmpty()) {
            storeQuickDial(quickDial().map {
                if (it.route == dial.route) it.copy(title = n) else it
            })
            activity.snack("Renamed")
        }
        dialog.dismiss()
        if (activity.route == "home") {
            activity.rerender()
        }
    }}
}
