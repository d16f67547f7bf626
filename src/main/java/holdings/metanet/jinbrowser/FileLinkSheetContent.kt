package holdings.metanet.jinbrowser

import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog

/** File link sheet body: a "Paste a file link" input in a
 *  22dp-horizontal/8dp-top margined [LinearLayout.LayoutParams] followed by a
 *  "Start download" row backed by [DownloadStartAction]. The sheet itself is
 *  built by [MainActivity.sheet]. */
internal class FileLinkSheetContent(private val activity: MainActivity) :
    (LinearLayout, BottomSheetDialog) -> Unit {
    override fun invoke(box: LinearLayout, d: BottomSheetDialog) {
        val text = activity.input("Paste a file link", "")
        // The field is full width and as tall as its content.
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(activity.dp(22), activity.dp(8), activity.dp(22), 0)
        box.addView(text, params)
        // The action gets this sheet's dialog so the row can dismiss it.
        box.addView(
            activity.sheetRow("Start download", null, DownloadStartAction(text, d, activity))
        )
    }
}
