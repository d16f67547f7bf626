package holdings.metanet.jinbrowser

/**
 * Tap handler that opens the sign-in screen; the family prompt reuses it.
 */
class SignInAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.open("signin")
}
