package holdings.metanet.jinbrowser

internal class UpdateBrowserFlowCheckAction(private val mainActivity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Same call as UpdatesCheckAction: checkUpdate with true.
        mainActivity.checkUpdate(true)
    }
}
