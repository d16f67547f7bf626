/*
 * Navigates to the savedpages route.
 */
package holdings.metanet.jinbrowser

internal class OpenSavedPages(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.open("savedpages")
    }
}
