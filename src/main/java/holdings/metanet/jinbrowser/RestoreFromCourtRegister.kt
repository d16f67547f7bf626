/*
 * Registers a fresh session key; the restore task runs it on a background thread.
 */
package holdings.metanet.jinbrowser

internal class RestoreFromCourtRegister(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.registerSessionKey()
    }
}
