/*
 * Callback that hands the captured release list to the activity's update-browser flow.
 */
package holdings.metanet.jinbrowser

internal class RowUpdateBrowserFlow(
  private val activity: MainActivity,
  private val rels: List<HomeReleases.Release>,
) : Function0<Unit> {
    override fun invoke() {
        activity.updateBrowserFlow(rels)
    }
}
