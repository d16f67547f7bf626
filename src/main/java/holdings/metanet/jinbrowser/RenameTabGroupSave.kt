/*
 * Applies a tab-group rename from the sheet's text field. It renames matching entries in
 * tabGroupNames, moves collapsed state to the new name and saves, then closes the sheet and
 * rerenders in every case.
 */
package holdings.metanet.jinbrowser

import android.widget.EditText

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class RenameTabGroupSave(
    private val input: EditText,
    private val groupName: String,
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        val newName = input.text.toString().trim()
        // A blank or unchanged name writes nothing, but the sheet is still closed below.
        if (newName.isNotEmpty() && newName != groupName) {
            activity.syncTabGroups()
            for (i in activity.tabGroupNames.indices) {
                // Every entry equal to the old name is replaced, so duplicate entries all change.
                if (activity.tabGroupNames[i] == groupName) activity.tabGroupNames[i] = newName
            }
            // Without this move, a renamed group would no longer be in the collapsed set under its
            // new name.
            if (activity.collapsedTabGroups.contains(groupName)) {
                activity.collapsedTabGroups.remove(groupName)
                activity.collapsedTabGroups.add(newName)
            }
            activity.saveTabGroups()
            activity.snack("Group renamed")
        }
        dialog.dismiss()
        activity.rerender()
    }
}
