package holdings.metanet.jinbrowser

internal class UpdatesCheckAction(private val mainActivity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Same call as UpdateBrowserFlowCheckAction: checkUpdate with true.
        mainActivity.checkUpdate(true)
    }
}
