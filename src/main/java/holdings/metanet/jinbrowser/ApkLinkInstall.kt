package holdings.metanet.jinbrowser

internal class ApkLinkInstall(private val x: MainActivity) : (HomeReleases.Release) -> Unit {
    override fun invoke(rel: HomeReleases.Release) {
        // Hands the chosen release to installVerified; nothing else happens here.
        x.installVerified(rel)
    }
}
