/*
 * Same check as the cancel flag: returns the activity's current queueCancel value.
 */
package holdings.metanet.jinbrowser

internal class InstallQueueCancelled(private val activity: MainActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.queueCancel
}
