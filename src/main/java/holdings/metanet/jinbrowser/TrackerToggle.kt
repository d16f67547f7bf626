/*
 * Flips tracker blocking by writing the opposite of the current setting under block_trackers, then
 * redraws.
 */
package holdings.metanet.jinbrowser

internal class TrackerToggle(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.browserPrefs().edit().putBoolean("block_trackers", !activity.trackerBlocked()).apply()
        activity.rerender()
    }
}
