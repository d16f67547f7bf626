/*
 * Callback that forwards to the activity's candidate sync.
 */
package holdings.metanet.jinbrowser

/** Syncs candidates. */
internal class SyncCandidates(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.syncCandidates()
}
