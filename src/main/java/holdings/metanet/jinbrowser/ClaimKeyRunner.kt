package holdings.metanet.jinbrowser

internal class ClaimKeyRunner(private val work: () -> Unit, private val mainActivity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Every Throwable is caught; a null message falls back to "try again".
        try {
            work()
        } catch (t: Throwable) {
            // Report any failure on the UI thread.
            mainActivity.ui.post { mainActivity.claimFail("Claim failed: ${t.message ?: "try again"}") }
        }
    }
}
