/*
 * Wraps a stored function as a no-argument callable that simply runs it.
 */
package holdings.metanet.jinbrowser

internal class ButtonAction(private val fn: () -> Unit) : () -> Unit {
    override fun invoke() {
        fn()
    }
}
