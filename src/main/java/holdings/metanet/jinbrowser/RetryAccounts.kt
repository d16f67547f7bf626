/*
 * Retry callback that reruns the activity's accounts load.
 */
package holdings.metanet.jinbrowser

/** Reloads accounts. */
internal class RetryAccounts(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.loadAccounts()
}
