package holdings.metanet.jinbrowser

internal class OpenSavedPageAction(
    private val activity: MainActivity,
    private val page: MainActivity.SavedPage,
) : () -> Unit {
    /**
     * Opens the stored route as it is, with no re-encoding; a saved Reader article (kept by its link) reopens in the reader.
     */
    override fun invoke() {
        if (page.route.startsWith("http")) activity.enterReader(page.route) else activity.open(page.route)
    }
}
