package holdings.metanet.jinbrowser

class CopyLinkAction(
    private val activity: MainActivity,
    private val url: String,
) : Function0<Unit> {
    /** Copies a scanned link; throws ClassCastException unless the hit is a Scan.Hit.Link. */
    constructor(activity: MainActivity, hit: Scan.Hit) : this(activity, (hit as Scan.Hit.Link).url)

    /**
     * Copies the URL unchanged, labelled Link.
     */
    override fun invoke() {
        activity.copy("Link", url)
    }
}
