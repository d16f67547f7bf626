/*
 * Callable bound to one download that hands it to openDownloadedFile when invoked.
 */
package holdings.metanet.jinbrowser

internal class OpenDownloaded(private val activity: MainActivity, private val d: MainActivity.FileDownload) : () -> Unit {
    override fun invoke() {
        activity.openDownloadedFile(d)
    }
}
