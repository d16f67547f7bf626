/*
 * Opens the sheet for naming a new bookmark folder.
 */
package holdings.metanet.jinbrowser

internal class NewFolderAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.bookmarkNewFolderSheet()
    }
}
