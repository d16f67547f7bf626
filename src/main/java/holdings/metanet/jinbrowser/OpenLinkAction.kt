package holdings.metanet.jinbrowser

internal class OpenLinkAction(
    private val activity: MainActivity,
    private val hit: Scan.Hit
) : () -> Unit {
    override fun invoke() {
        // Only valid for Scan.Hit.Link; the URL is opened outside this app.
        activity.openOutside((hit as Scan.Hit.Link).url)
    }
}
