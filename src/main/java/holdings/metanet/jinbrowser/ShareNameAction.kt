package holdings.metanet.jinbrowser

import android.content.Intent

/** Action of the "Share my name" button in [NamesPanel]. */
internal class ShareNameAction(
    private val activity: MainActivity,
    private val mine: String,
) : () -> Unit {
    override fun invoke() {
        // Offers "$mine.bsv" as plain text through a chooser titled "Share".
        activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "$mine.bsv"), "Share"))
    }
}
