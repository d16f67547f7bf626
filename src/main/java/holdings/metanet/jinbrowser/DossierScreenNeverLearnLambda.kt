/*
 * Sends a never-learn review for the item id, with no value.
 */
package holdings.metanet.jinbrowser

class DossierScreenNeverLearnLambda(
    private val activity: MainActivity,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        activity.sendReview(id, "never-learn", null)
    }
}
