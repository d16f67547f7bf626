package holdings.metanet.jinbrowser

internal class LookUpTextAction(
    private val activity: MainActivity,
    private val hit: Scan.Hit
) : () -> Unit {
    override fun invoke() {
        // Passes the raw scanned text to go().
        activity.go((hit as Scan.Hit.Text).text)
    }
}
