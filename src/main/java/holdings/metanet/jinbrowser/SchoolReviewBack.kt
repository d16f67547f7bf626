/*
 * Navigates back to the school screen by calling open with true.
 */
package holdings.metanet.jinbrowser

internal class SchoolReviewBack(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.open("school", true)
    }

}
