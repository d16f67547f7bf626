/*
 * Maps a release to its action by returning activity.actionOfRelease(release) unchanged, exactly
 * as InstallAllInstActionFunction does.
 */
package holdings.metanet.jinbrowser

class InstallAllUpdActionFunction(
    private val activity: MainActivity,
) : (HomeReleases.Release) -> HomeReleases.Action {
    override fun invoke(release: HomeReleases.Release): HomeReleases.Action {
        return activity.actionOfRelease(release)
    }
}
