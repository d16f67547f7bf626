/*
 * Calls activity.rerender() when invoked and holds no state of its own.
 */
package holdings.metanet.jinbrowser

class DossierCheckAgainLambda(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.rerender()
    }
}
