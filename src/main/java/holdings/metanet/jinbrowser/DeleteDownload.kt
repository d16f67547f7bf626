/*
 * Callable bound to one download that passes it to deleteFileDownload when invoked.
 */
package holdings.metanet.jinbrowser

internal class DeleteDownload(private val activity: MainActivity, private val d: MainActivity.FileDownload) : () -> Unit {
    override fun invoke() {
        activity.deleteFileDownload(d)
    }
}
