/*
 * Same as DeleteDownload: invoking it passes the bound download to deleteFileDownload.
 */
package holdings.metanet.jinbrowser

internal class DeleteDownloadAgain(private val activity: MainActivity, private val d: MainActivity.FileDownload) : () -> Unit {
    override fun invoke() {
        activity.deleteFileDownload(d)
    }
}
