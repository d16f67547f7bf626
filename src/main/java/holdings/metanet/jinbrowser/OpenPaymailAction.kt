package holdings.metanet.jinbrowser

/** Action of a row in [RecentNamesPanel]. */
internal class OpenPaymailAction(
    private val activity: MainActivity,
    private val n: String,
) : () -> Unit {
    override fun invoke() {
        // Opens the paymail page for n at paymail.example.
        activity.open("paymail/$n@paymail.example")
    }
}
