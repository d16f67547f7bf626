package holdings.metanet.jinbrowser

/** Matches a tab route that points at the given paymail. */
internal class PaymailMatcher(private val raw: String) : (String) -> Boolean {
    /**
     * Exact match only: "paymail/" plus raw, with no case folding or trimming.
     */
    override fun invoke(route: String): Boolean = route == "paymail/$raw"
}
