package holdings.metanet.jinbrowser

internal class SigninSignedInSignOut(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // The accounts cache is cleared before signing out, so nothing from this session is
        // reused.
        activity.accountsCache = null
        activity.signout()
    }
}
