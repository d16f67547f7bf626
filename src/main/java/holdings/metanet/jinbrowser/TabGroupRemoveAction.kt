package holdings.metanet.jinbrowser

import com.google.android.material.bottomsheet.BottomSheetDialog

/** The "Remove from group" row next to [TabGroupSaveAction], offered only on a tab that
 * already has a group title. */
internal class TabGroupRemoveAction(
    private val activity: MainActivity,
    private val i: Int,
    private val d: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        activity.syncTabGroups()
        // A null name ungroups the tab, so its card loses the pill and its sheet the Remove row.
        activity.tabGroupNames[i] = null
        activity.saveTabGroups()
        d.dismiss()
        activity.rerender()
    }
}
