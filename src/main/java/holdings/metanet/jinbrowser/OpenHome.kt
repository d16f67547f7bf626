/*
 * Navigates to the home route, with open's second argument set to true.
 */
package holdings.metanet.jinbrowser

internal class OpenHome(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.open("home", true)
    }
}
