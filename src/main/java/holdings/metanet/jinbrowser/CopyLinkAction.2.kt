package holdings.metanet.jinbrowser

internal class CopyLinkAction(
    private val activity: MainActivity,
    private val hit: Scan.Hit
) : () -> Unit {
    override fun invoke() {
        // Throws ClassCastException unless the hit is a Scan.Hit.Link.
        activity.copy("Link", (hit as Scan.Hit.Link).url)
    }
}
