/*
 * Navigates to the homelayout route.
 */
package holdings.metanet.jinbrowser

internal class OpenHomeLayout(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.open("homelayout")
    }
}
