/*
 * Returns whatever parent token the activity reports at each call.
 */
package holdings.metanet.jinbrowser

/**
 * Supplies the parent's token.
 */
internal class LearnTokenSupplier(private val activity: MainActivity) : () -> String {
    override fun invoke(): String = activity.parentToken()
}
