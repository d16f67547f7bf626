package holdings.metanet.jinbrowser

internal class OpenSavedPageAction(
    private val activity: MainActivity,
    private val page: MainActivity.SavedPage,
) : () -> Unit {
    /**
     * Opens the stored route as it is, with no re-encoding.
     */
    override fun invoke() {
        activity.open(page.route)
    }
}
