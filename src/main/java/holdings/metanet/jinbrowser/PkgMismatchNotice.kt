/*
 * Click action that shows a snack saying the listing names a different package, so the release is
 * not offered.
 */
package holdings.metanet.jinbrowser

class PkgMismatchNotice(
    private val activity: MainActivity,
    private val rel: HomeReleases.Release,
) : Function0<Unit> {
    override fun invoke() {
        activity.snack(
            "The court's listing for ${rel.name} names a different " +
                "package than this app expects, so it is not offered.",
        )
    }
}
