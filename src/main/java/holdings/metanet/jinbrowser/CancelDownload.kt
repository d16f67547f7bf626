package holdings.metanet.jinbrowser

/**
 * Flag only; cancellation happens when the download checks cancelReq.
 */
internal class CancelDownload(private val d: MainActivity.FileDownload) : () -> Unit {
    override fun invoke() {
        // Ask the running download to cancel.
        d.cancelReq = true
    }
}
