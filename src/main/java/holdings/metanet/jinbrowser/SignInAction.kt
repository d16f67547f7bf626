package holdings.metanet.jinbrowser

/** Starts sign-in from a prompt CTA. */
internal class SignInAction(private val activity: MainActivity) : () -> Unit {
    /**
     * Navigates to the signin route rather than signing in directly.
     */
    override fun invoke() = activity.open("signin")
}
