/*
 * Click handler that asks the activity to confirm queuing the given releases in INSTALL mode.
 */
package holdings.metanet.jinbrowser

class InstallAllButtonsInstallLambda(
    private val activity: MainActivity,
    private val inst: List<HomeReleases.Release>,
) : () -> Unit {
    override fun invoke() {
        activity.confirmQueue(inst, InstallQueue.Mode.INSTALL)
    }
}
