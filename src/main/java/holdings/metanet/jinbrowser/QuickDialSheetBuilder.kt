/*
 * Fills the quick dial bottom sheet with a label, a name field prefilled with the tile's title,
 * and two rows for renaming and removing. Both rows get the same dialog and dial, so either one
 * can close the sheet and find its entry by route.
 */
package holdings.metanet.jinbrowser

import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import holdings.metanet.jinbrowser.MainActivity.QuickDial

internal class QuickDialSheetBuilder(private val activity: MainActivity, private val dial: QuickDial) : Function2<LinearLayout, BottomSheetDialog, Unit> {
    override fun invoke(box: LinearLayout, d: BottomSheetDialog) { with(activity) {
        box.addView(
            activity.text(
                "Quick dial",
                14f,
                muted,
                bold = true,
            ).apply { setPadding(dp(22), dp(4), dp(22), 0) },
        )

        val nameBox = activity.input("Tile name", dial.title)
        box.addView(
            nameBox,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { setMargins(dp(22), dp(8), dp(22), 0) },
        )

        // The rename action keeps a reference to nameBox and reads its text only when this row is
        // tapped, not when the sheet is built.
        box.addView(
            activity.sheetRow(
                    "Save name",
                    null,
                    QuickDialRenameAction(nameBox, activity, d, dial),
                    ),
        )

        box.addView(
            activity.sheetRow(
                    "Remove from quick dial",
                    null,
                    QuickDialRemoveAction(activity, d, dial),
                    ),
        )
    }}
}
