package holdings.metanet.jinbrowser

internal class SigninChooserRestore(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Takes no input and acts on the activity's current state.
        activity.restoreFromCourt()
    }
}
