package holdings.metanet.jinbrowser

/** Formats a release as its name and version. */
internal object ReleaseNameFormatter : Function1<HomeReleases.Release, CharSequence> {
    /**
     * Name "Foo" and version "2.1" give "Foo 2.1".
     */
    override fun invoke(release: HomeReleases.Release): CharSequence = release.name + " " + release.version
}
