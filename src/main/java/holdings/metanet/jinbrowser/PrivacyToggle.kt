/*
 * Flips the block_trackers preference to the opposite of trackerBlocked(), then rerenders so the
 * page shows the new setting.
 */
package holdings.metanet.jinbrowser

internal class PrivacyToggle(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.browserPrefs().edit().putBoolean("block_trackers", !activity.trackerBlocked()).apply()
        activity.rerender()
    }
}
