/*
 * Callable that opens the bound history entry's route in the activity.
 */
package holdings.metanet.jinbrowser

internal class HistoryOpen(private val activity: MainActivity, private val e: Browse.Entry) : () -> Unit {
    override fun invoke() {
        activity.open(e.route)
    }
}
