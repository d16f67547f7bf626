package holdings.metanet.jinbrowser

internal class SigninSignedInAccounts(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Uses the same "accounts" route string as the more sheet.
        activity.open("accounts")
    }
}
