/*
 * Opens the school/progress page; the hub's My progress button uses it.
 */
package holdings.metanet.jinbrowser

class SchoolProgressAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.open("school/progress")
}
