package holdings.metanet.jinbrowser

import android.content.Intent

/** Send link: shares the URL via the system chooser (ACTION_SEND text/plain),
 *  copying it instead if that fails. */
private class ShareLinkAction(
  private val activity: MainActivity,
  private val url: String,
) : Function0<Unit> {
    override fun invoke() {
        try {
          val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
          }
          // The chooser lets the user pick any app accepting plain text.
          activity.startActivity(Intent.createChooser(send, "Send link"))
        } catch (e: Exception) {
          // If starting the chooser throws, the link goes to the clipboard under the label "Link".
          activity.copy("Link", url)
        }
        return
    }
}
