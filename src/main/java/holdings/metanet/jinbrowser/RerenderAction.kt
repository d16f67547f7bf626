package holdings.metanet.jinbrowser

/** The "Try again" action: re-render the screen. */
internal class RerenderAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Re-rendering is the whole retry. Nothing else is reset here.
        activity.rerender()
    }
}
