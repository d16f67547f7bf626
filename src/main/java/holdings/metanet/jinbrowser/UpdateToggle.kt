/*
 * Click action: when have is true it calls checkUpdate(true); otherwise it starts
 * updateBrowserFlow with the activity's knownReleases.
 */
package holdings.metanet.jinbrowser

class UpdateToggle(
    private val have: Boolean,
    private val activity: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        if (have) {
            activity.checkUpdate(true)
        } else {
            activity.updateBrowserFlow(activity.knownReleases)
        }
    }
}
