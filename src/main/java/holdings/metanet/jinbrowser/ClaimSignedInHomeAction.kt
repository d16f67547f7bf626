/*
 * Click handler that opens home with record = true, unlike the accounts action.
 */
package holdings.metanet.jinbrowser

    internal class ClaimSignedInHomeAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.open("home", record = true)
        }
    }
