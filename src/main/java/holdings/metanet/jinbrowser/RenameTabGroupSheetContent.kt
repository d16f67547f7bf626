/*
 * Fills a bottom sheet with a text field prefilled with the group's current name and a "Rename
 * group" row. The row's action is RenameTabGroupSave, which is given that field and the dialog.
 */
package holdings.metanet.jinbrowser

import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class RenameTabGroupSheetContent(
    private val activity: MainActivity,
    private val groupName: String,
) : (LinearLayout, BottomSheetDialog) -> Unit {
    override fun invoke(box: LinearLayout, d: BottomSheetDialog) {
        val input = activity.input("Group name", groupName)
        // Full width and wrap-content height, with 22dp side margins.
        box.addView(
            input,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(activity.dp(22), activity.dp(8), activity.dp(22), 0)
            },
        )
        // The dialog is passed along so that the save can dismiss the sheet itself.
        box.addView(
            activity.sheetRow(
                "Rename group", null,
                RenameTabGroupSave(input, groupName, activity, d),
            ),
        )
    }
}
