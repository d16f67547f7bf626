/*
 * Click handler that asks the activity to confirm queuing the given releases in UPDATE mode.
 */
package holdings.metanet.jinbrowser

class InstallAllButtonsUpdateLambda(
    private val activity: MainActivity,
    private val upd: List<HomeReleases.Release>,
) : () -> Unit {
    override fun invoke() {
        activity.confirmQueue(upd, InstallQueue.Mode.UPDATE)
    }
}
