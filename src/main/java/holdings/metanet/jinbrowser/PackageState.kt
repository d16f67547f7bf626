package holdings.metanet.jinbrowser

import holdings.metanet.jincore.AppLinks

/**
 * Binds x so AppLinks.pkgState can be called with just a package name.
 */
internal class PackageState(private val x: MainActivity) : (String) -> AppLinks.PkgState {
    override fun invoke(pkg: String): AppLinks.PkgState = AppLinks.pkgState(x, pkg)
}
