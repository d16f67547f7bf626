/*
 * Forwards a chosen release to the activity's verified install path.
 */
package holdings.metanet.jinbrowser

internal class ApkLinkInstall(private val activity: MainActivity) : (HomeReleases.Release) -> Unit {
    override fun invoke(rel: HomeReleases.Release) {
        activity.installVerified(rel)
    }
}
