/*
 * Maps a release to its action by delegating to actionOfRelease, exactly as PendingSecsActionRef
 * does.
 */
package holdings.metanet.jinbrowser

internal class ReleaseActionRef(
  private val activity: MainActivity,
) : Function1<HomeReleases.Release, HomeReleases.Action> {
    override fun invoke(release: HomeReleases.Release): HomeReleases.Action = activity.actionOfRelease(release)
}
