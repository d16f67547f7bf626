package holdings.metanet.jinbrowser

import holdings.metanet.jincore.AppLinks

/**
 * Binds activity so AppLinks.pkgState can be called with just a package name.
 */
internal class PackageState(private val activity: MainActivity) : (String) -> AppLinks.PkgState {
    override fun invoke(pkg: String): AppLinks.PkgState = AppLinks.pkgState(activity, pkg)
}
