package holdings.metanet.jinbrowser

private class InstallVerifiedAction(
  private val activity: MainActivity,
  private val release: HomeReleases.Release,
) : Function0<Unit> {
    override fun invoke() {
        // Calls installVerified with only the release, using its default second argument.
        activity.installVerified(release)
        return
    }
}
