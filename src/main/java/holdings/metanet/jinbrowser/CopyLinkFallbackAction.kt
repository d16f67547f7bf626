/*
 * Click action that hands its URL to the activity's copy, labelled Link.
 */
package holdings.metanet.jinbrowser

class CopyLinkFallbackAction(
    private val activity: MainActivity,
    private val url: String,
) : Function0<Unit> {
    override fun invoke() {
        activity.copy("Link", url)
    }
}
