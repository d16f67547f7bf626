package holdings.metanet.jinbrowser

/** Reloads accounts. */
internal class RetryAccounts(private val x: MainActivity) : () -> Unit {
    /**
     * Runs the same loadAccounts call as ShowAccounts.
     */
    override fun invoke() = x.loadAccounts()
}
