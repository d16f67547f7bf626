/*
 * Callback that sends the activity to its "signin" screen through open.
 */
package holdings.metanet.jinbrowser

internal class OpenSignin(
  private val activity: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.open("signin")
    }
}
