package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The per-tab group sheet, opened from a tab card's long-press. The field is pre-filled
 * with the tab's current group name (empty if it has none). Tabs sharing a name fold
 * together.
 */
internal class TabGroupSheet(
    private val activity: MainActivity,
    private val i: Int,
) : (LinearLayout, BottomSheetDialog) -> Unit {
    override fun invoke(box: LinearLayout, d: BottomSheetDialog) {
        // getOrNull makes an index past the end read as "no group" instead of throwing.
        val current = activity.tabGroupNames.getOrNull(i)
        val n = activity.input("Group name", current ?: "")
        val ip = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Inset 22dp on both sides and 8dp from the top, with no bottom margin.
        ip.setMargins(activity.dp(22), activity.dp(8), activity.dp(22), 0)
        box.addView(n, ip)
        box.addView(activity.sheetRow("Save to group", "Tabs with the same name fold together", TabGroupSaveAction(n, activity, i, d)))
        // Only a tab that already has a group name is offered removal.
        if (current != null) {
            box.addView(activity.sheetRow("Remove from group", null, TabGroupRemoveAction(activity, i, d)))
        }
    }
}
