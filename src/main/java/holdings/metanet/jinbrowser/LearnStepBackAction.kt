/*
 * Returns to the school page by opening "school" with the flag set.
 */
package holdings.metanet.jinbrowser

internal class LearnStepBackAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.open("school", true)
    }
}
