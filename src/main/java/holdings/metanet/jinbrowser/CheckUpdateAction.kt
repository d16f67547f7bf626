/*
 * Callback that runs the activity's update check, passing true.
 */
package holdings.metanet.jinbrowser

internal class CheckUpdateAction(
  private val activity: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.checkUpdate(true)
    }
}
