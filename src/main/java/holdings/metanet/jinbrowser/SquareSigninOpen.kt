package holdings.metanet.jinbrowser

/**
 * Opens the signin route, which sign-in tasks re-render while it is shown.
 */
class SquareSigninOpen(private val owner: MainActivity) : () -> Unit {
    override fun invoke() {
        owner.open("signin")
    }
}
