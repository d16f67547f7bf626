/*
 * Callback that asks the activity to install the given release, passing true.
 */
package holdings.metanet.jinbrowser

internal class InstallVerifiedNowAction(
  private val activity: MainActivity,
  private val release: HomeReleases.Release,
) : Function0<Unit> {
    override fun invoke() {
        activity.installVerified(release, true)
    }
}
