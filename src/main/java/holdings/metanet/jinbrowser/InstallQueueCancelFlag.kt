/*
 * Reports whether the activity's queueCancel flag is set, read fresh on each call.
 */
package holdings.metanet.jinbrowser

internal class InstallQueueCancelFlag(private val activity: MainActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.queueCancel
}
