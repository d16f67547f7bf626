package holdings.metanet.jinbrowser

internal class ReleaseActionMapperInst(private val receiver: MainActivity) : (HomeReleases.Release) -> HomeReleases.Action {
    /**
     * Passes each release to actionOfRelease on the receiver, unchanged.
     */
    override fun invoke(release: HomeReleases.Release): HomeReleases.Action = receiver.actionOfRelease(release)
}
