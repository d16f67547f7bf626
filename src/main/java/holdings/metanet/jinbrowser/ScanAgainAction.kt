package holdings.metanet.jinbrowser

internal class ScanAgainAction(
    private val activity: MainActivity
) : () -> Unit {
    /**
     * Starts a new scan and keeps nothing from the current hit.
     */
    override fun invoke() {
        activity.startScan()
    }
}
