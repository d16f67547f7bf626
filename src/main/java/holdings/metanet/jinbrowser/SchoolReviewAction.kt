/*
 * Opens the school/review page; the hub's Review button uses it.
 */
package holdings.metanet.jinbrowser

class SchoolReviewAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.open("school/review")
}
