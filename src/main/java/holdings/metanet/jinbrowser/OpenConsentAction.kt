package holdings.metanet.jinbrowser

/** Opens the consent page from the row in [ConsentRowPanel]. */
internal class OpenConsentAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // Same page as the row in ConsentRowPanel.
        activity.open("consent")
    }
}
