/*
 * Binds the activity into AppLinks.pkgState, giving a function from package name to state.
 */
package holdings.metanet.jinbrowser

import holdings.metanet.jincore.AppLinks

class PkgStateLookup(
    private val activity: MainActivity,
) : Function1<String, AppLinks.PkgState> {
    override fun invoke(p: String) = AppLinks.pkgState(activity, p)
}
