package holdings.metanet.jinbrowser

import android.widget.EditText
import com.google.android.material.bottomsheet.BottomSheetDialog

/** "Start download" action: pull the trimmed text, close the sheet, and hand a
 *  non-empty link to [MainActivity.enqueueFileDownload]; otherwise prompt. */
internal class DownloadStartAction(
    private val text: EditText,
    private val dialog: BottomSheetDialog,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // Trimming makes a whitespace-only paste count as empty.
        val url = text.text.toString().trim()
        // The sheet closes on both paths, so the prompt shows after dismissal.
        dialog.dismiss()
        if (url.isNotEmpty()) {
            activity.enqueueFileDownload(url)
        } else {
            activity.snack("Paste a link first")
        }
    }
}
