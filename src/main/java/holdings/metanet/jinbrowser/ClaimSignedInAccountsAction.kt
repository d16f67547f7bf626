/*
 * Click handler that opens the accounts screen through the activity.
 */
package holdings.metanet.jinbrowser

    internal class ClaimSignedInAccountsAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.open("accounts")
        }
    }
