/*
 * Opens the school/settings page; the hub's Settings button uses it.
 */
package holdings.metanet.jinbrowser

class SchoolSettingsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.open("school/settings")
}
