/*
 * Maps a release to its action by returning activity.actionOfRelease(release) unchanged, exactly
 * as InstallAllUpdActionFunction does.
 */
package holdings.metanet.jinbrowser

class InstallAllInstActionFunction(
    private val activity: MainActivity,
) : (HomeReleases.Release) -> HomeReleases.Action {
    override fun invoke(release: HomeReleases.Release): HomeReleases.Action {
        return activity.actionOfRelease(release)
    }
}
