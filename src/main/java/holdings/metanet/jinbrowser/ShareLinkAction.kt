/*
 * Opens the system share chooser with the URL as plain text. If starting it throws any exception,
 * the link is passed to the activity's copy instead.
 */
package holdings.metanet.jinbrowser

import android.content.Intent

class ShareLinkAction(
    private val activity: MainActivity,
    private val url: String,
) : Function0<Unit> {
    override fun invoke() {
        try {
            val intent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, url)
            activity.startActivity(Intent.createChooser(intent, "Send link"))
        } catch (e: Exception) {
            activity.copy("Link", url)
        }
    }
}
