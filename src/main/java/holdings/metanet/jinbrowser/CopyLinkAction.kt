package holdings.metanet.jinbrowser

class CopyLinkAction(
    private val activity: MainActivity,
    private val url: String,
) : Function0<Unit> {
    /**
     * Copies the URL unchanged, labelled Link.
     */
    override fun invoke() {
        activity.copy("Link", url)
    }
}
