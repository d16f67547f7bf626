/*
 * Handles the Create folder button. It saves the trimmed name as a folder, makes that folder the
 * active filter, confirms, closes the sheet and redraws.
 */
package holdings.metanet.jinbrowser

import android.widget.EditText

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class CreateFolderAction(
    private val folderInput: EditText,
    private val activity: MainActivity,
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        val name = folderInput.text.toString().trim()
        // Blank or space-only input creates nothing, but the sheet still closes and the screen
        // still redraws.
        if (name.isNotEmpty()) {
            val folders = activity.bookmarkFolders()
            // A duplicate name is not added twice, yet the filter still switches to that existing
            // folder.
            if (!folders.contains(name)) {
                folders.add(name)
                activity.saveBookmarkFolders(folders)
            }
            activity.bookmarkFolderFilter = name
            activity.snack("Folder “$name” ready")
        }
        dialog.dismiss()
        activity.rerender()
    }
}
