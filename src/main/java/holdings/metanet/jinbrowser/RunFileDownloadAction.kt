package holdings.metanet.jinbrowser

/** Runs the queued download: delegate to
 *  [MainActivity.runFileDownload]. */
internal class RunFileDownloadAction(
    private val activity: MainActivity,
    private val download: MainActivity.FileDownload,
) : () -> Unit {
    override fun invoke() {
        // This runs exactly the download captured when the action was built.
        activity.runFileDownload(download)
    }
}
