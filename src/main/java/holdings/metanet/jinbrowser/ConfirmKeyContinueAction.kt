/*
 * Click handler that only forwards to the supplied next callback.
 */
package holdings.metanet.jinbrowser

        internal class ConfirmKeyContinueAction(private val next: () -> Unit) : () -> Unit {
            override fun invoke() {
                next()
            }
        }
