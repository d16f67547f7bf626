package holdings.metanet.jinbrowser

import androidx.activity.OnBackPressedCallback

/** Inside a tab's in-page navigation history, roll back to the previous routed page within that
 * tab; only step out of the whole tab once its history is exhausted. */
class BackPressCallback(private val activity: MainActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        // A stack of one is the tab's root page; popping it would leave nothing to show.
        if (activity.stack.size > 1) {
            activity.stack.removeAt(activity.stack.size - 1); activity.saveTabs()
            activity.show(activity.stack.last(), false)
        } else {
            isEnabled = false           // hand the back press on to the system
            // Disabling first keeps the dispatcher from re-entering this callback.
            activity.onBackPressedDispatcher.onBackPressed()
        }
    }
}
