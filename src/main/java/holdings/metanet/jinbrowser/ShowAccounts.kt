package holdings.metanet.jinbrowser

/** Loads the accounts list on an explicit tap. */
internal class ShowAccounts(private val activity: MainActivity) : () -> Unit {
    /**
     * Loading waits for this tap; AccountHeader itself never calls loadAccounts.
     */
    override fun invoke() = activity.loadAccounts()
}
