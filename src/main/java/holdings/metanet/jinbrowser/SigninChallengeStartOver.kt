package holdings.metanet.jinbrowser

internal class SigninChallengeStartOver(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Clears the challenge and its note together, so the rerender keeps nothing from this
        // attempt.
        activity.challenge = null
        activity.signinNote = null
        activity.rerender()
    }
}
