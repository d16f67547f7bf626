package holdings.metanet.jinbrowser

/**
 * Only sets a flag; the download must observe pauseReq to pause.
 */
internal class PauseDownload(private val d: MainActivity.FileDownload) : () -> Unit {
    override fun invoke() {
        // Ask the running download to pause.
        d.pauseReq = true
    }
}
