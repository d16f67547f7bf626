/*
 * Opens a bookmark's route when its row in the list is tapped.
 */
package holdings.metanet.jinbrowser

internal class OpenBookmarkAction(
    private val activity: MainActivity,
    private val entry: Browse.Entry,
) : () -> Unit {
    override fun invoke() {
        activity.open(entry.route)
    }
}
