/*
 * Stores the chosen bookmark folder filter on the activity, then redraws the screen.
 */
package holdings.metanet.jinbrowser

internal class BookmarkFilterChange(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(it: String) {
        activity.bookmarkFolderFilter = it
        activity.rerender()
    }
}
