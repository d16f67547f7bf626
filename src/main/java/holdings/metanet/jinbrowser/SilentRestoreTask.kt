/*
 * Callable that triggers the activity's silentRestore when invoked.
 */
package holdings.metanet.jinbrowser

internal class SilentRestoreTask(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.silentRestore()
    }
}
