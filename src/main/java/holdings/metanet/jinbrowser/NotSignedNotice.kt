/*
 * Click action that shows a snack explaining that the named release is on the phone but not
 * Jin-signed, so it is left alone.
 */
package holdings.metanet.jinbrowser

class NotSignedNotice(
    private val activity: MainActivity,
    private val rel: HomeReleases.Release,
) : Function0<Unit> {
    override fun invoke() {
        activity.snack(
            "${rel.name} is on this phone but isn't signed with the " +
                "Jin key, so Jin Browser won't touch it.",
        )
    }
}
