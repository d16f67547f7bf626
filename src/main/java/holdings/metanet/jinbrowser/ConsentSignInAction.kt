/*
 * Click handler that sends the user to the signin screen.
 */
package holdings.metanet.jinbrowser

    internal class ConsentSignInAction(private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            activity.open("signin")
        }
    }
