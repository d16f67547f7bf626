package holdings.metanet.jinbrowser

import android.widget.EditText
import com.google.android.material.bottomsheet.BottomSheetDialog

/** The "Save to group" row: put the tab into whatever group the EditText names. An
 * empty name leaves the group as it is but still closes the sheet. */
internal class TabGroupSaveAction(
    private val n: EditText,
    private val activity: MainActivity,
    private val i: Int,
    private val d: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        // Because the name is trimmed, one made only of spaces counts as empty and changes
        // nothing.
        val v = n.text.toString().trim()
        if (v.isNotEmpty()) {
            activity.syncTabGroups()
            activity.tabGroupNames[i] = v
            activity.collapsedTabGroups.remove(v)   // a group you just named should be visible
            activity.saveTabGroups()
            activity.snack("Grouped under “$v”")
        }
        // The sheet is dismissed and the page redrawn whether or not a name was given.
        d.dismiss()
        activity.rerender()
    }
}
