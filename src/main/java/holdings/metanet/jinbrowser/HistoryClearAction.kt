/*
 * Clears browsing history, resets the history filter, confirms with a snack, then repaints.
 */
package holdings.metanet.jinbrowser

internal class HistoryClearAction(
  private val activity: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.browse.clearHistory()
        activity.historyFilter = ""
        activity.snack("History cleared")
        activity.rerender()
        return
    }
}
