/*
 * Sends a forget review for the item id, with no value.
 */
package holdings.metanet.jinbrowser

class DossierScreenForgetLambda(
    private val activity: MainActivity,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        activity.sendReview(id, "forget", null)
    }
}
