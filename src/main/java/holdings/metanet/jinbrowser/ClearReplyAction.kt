package holdings.metanet.jinbrowser

/** The "Cancel reply" button: drops the reply target and renders again. */
class ClearReplyAction(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.replyTo = null
        // Rerender so the composer drops the "Replying to" tag and the Cancel button.
        activity.rerender()
    }
}
