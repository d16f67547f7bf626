/*
 * Click action that passes its stored release to the activity's installVerified.
 */
package holdings.metanet.jinbrowser

class InstallVerifiedAction(
    private val activity: MainActivity,
    private val rel: HomeReleases.Release,
) : Function0<Unit> {
    override fun invoke() {
        activity.installVerified(rel)
    }
}
