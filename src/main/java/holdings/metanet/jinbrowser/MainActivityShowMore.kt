package holdings.metanet.jinbrowser

import android.content.Intent
import android.widget.LinearLayout
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog

/** Fills the "more" bottom sheet with its menu rows. */
internal class MainActivityShowMore(private val activity: MainActivity) : (LinearLayout, BottomSheetDialog) -> Unit {
    /**
     * Rows are built once each time the sheet opens, in display order, so counts, the notification
     * state and bookmark or pin labels show the state at opening and do not update while it is
     * open.
     */
    override fun invoke(box: LinearLayout, d: BottomSheetDialog) {
        box.addView(activity.sheetRow("Downloads", "Jin apps and software, signed and ready to install") {
            // Each row dismisses this sheet before acting, so it is closed before the next sheet
            // or screen is opened.
            d.dismiss(); activity.loadRoute(ROUTE_DOWNLOADS)
        })
        box.addView(activity.sheetRow("Ask the founders", "Answers from the court's own cells, with citations") {
            d.dismiss(); activity.loadRoute(ROUTE_ASK_FOUNDERS)
        })
        box.addView(activity.sheetRow("Tabs", "${activity.tabs.size} open") { d.dismiss(); activity.buildTabsSheet() })
        box.addView(activity.sheetRow("Notifications: ${if (ActivityWorker.enabled(activity)) "on" else "off"}",
            "Replies and mentions in the Square, checked hourly") { d.dismiss(); activity.buildNotificationsSheet() })
        // Read once here for the label. The tap handler toggles without re-reading it, so a stale
        // label cannot cause a wrong toggle.
        val bookmarked = activity.browse.isBookmarked(activity.route)
        box.addView(activity.sheetRow(if (bookmarked) "★ Remove bookmark" else "☆ Bookmark this screen",
            activity.browse.titleFor(activity.route)) {
            // The title is looked up again at tap time; isBookmarked then gives the new state.
            activity.browse.toggleBookmark(activity.route)
            val now = activity.browse.isBookmarked(activity.route)
            Toast.makeText(activity, if (now) "Bookmarked" else "Bookmark removed", Toast.LENGTH_SHORT).show()
            d.dismiss()
        })
        box.addView(activity.sheetRow("Bookmarks", "${activity.browse.bookmarks().size} saved") {
            d.dismiss(); activity.buildBookmarksSheet()
        })
        box.addView(activity.sheetRow("History", "Screens and lookups you opened") { d.dismiss(); activity.buildHistorySheet() })
        box.addView(activity.sheetRow("Layers", "The build teams and what's live") { d.dismiss(); activity.loadRoute(ROUTE_LAYERS) })
        box.addView(activity.sheetRow("Hive Nodes", "Machines serving the court") { d.dismiss(); activity.loadRoute(ROUTE_HIVE_NODES) })
        box.addView(activity.sheetRow("Claim your agents", "Your fingerprint proves it's you — no accounts needed") {
            d.dismiss(); activity.pushRoute(ROUTE_CLAIM)
        })
        box.addView(activity.sheetRow("This phone's Hive Node", "Host, sync cells, heartbeat") {
            d.dismiss(); activity.pushRoute(ROUTE_PHONE_HIVE)
        })
        box.addView(activity.sheetRow("Court", "Seats and the work board") { d.dismiss(); activity.loadRoute(ROUTE_COURT_HOME) })
        box.addView(activity.sheetRow("Scan QR code", "Paymail, address or link") { d.dismiss(); activity.startScan() })
        box.addView(activity.sheetRow(
            if (activity.signedIn() != null) "My accounts" else "Sign in",
            activity.signedIn()?.let { "Signed in as $it" } ?: "Your fingerprint verifies it's you",
        ) {
            d.dismiss()
            // signedIn() is checked again at tap time, so the route follows the current state
            // rather than the label built earlier.
            if (activity.signedIn() != null) activity.open("accounts")
            else activity.open(ROUTE_SIGNIN)
        })
        box.addView(activity.sheetRow(".bsv Names", "Look up who holds a name") { d.dismiss(); activity.startBsvLookup() })
        box.addView(activity.sheetRow("Themes", activity.th.name) { d.dismiss(); activity.buildThemeSheet() })
        box.addView(activity.sheetRow("Browser settings", "Search engine, tracking, home layout") {
            d.dismiss(); activity.open(ROUTE_SETTINGS)
        })
        box.addView(activity.sheetRow("Privacy", "Tracker blocking and saved data") { d.dismiss(); activity.buildPrivacySheet() })
        box.addView(activity.sheetRow("Find on this screen", "Search the text on this screen") { d.dismiss(); activity.showFindBar() })
        box.addView(activity.sheetRow("Share this screen", activity.browse.titleFor(activity.route)) {
            d.dismiss()
            // The subject carries the title and the text carries the URL for the same route. Going
            // through the chooser lets the user pick the target app.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, activity.browse.titleFor(activity.route))
                .putExtra(Intent.EXTRA_TEXT, activity.browse.urlFor(activity.route))
            activity.startActivity(Intent.createChooser(send, "Share"))
        })
        box.addView(activity.sheetRow("Save this page", "Keep it for offline reading") {
            d.dismiss(); saveOfflineSheet(activity)
        })
        // A screen counts as pinned if any quick dial entry has the same route.
        val pinned = activity.quickDial().any { it.route == activity.route }
        box.addView(activity.sheetRow(
            if (pinned) "★ Pinned to quick dial" else "Pin to quick dial",
            "Add this screen to the home grid",
        ) {
            d.dismiss()
            // togglePin returns true when it added the pin and false when it removed it.
            val added = activity.togglePin(activity.route, activity.browse.titleFor(activity.route))
            Toast.makeText(activity, if (added) "Pinned" else "Unpinned", Toast.LENGTH_SHORT).show()
        })
        box.addView(activity.sheetRow("Reader view", "Clean text from any article link") {
            d.dismiss(); activity.enterReader(activity.route)
        })
        // The version is fixed text and does not follow the installed build.
        box.addView(activity.sheetRow("Updates", "Jin Browser 5.0.9") {
            d.dismiss(); activity.buildUpdateSheet()
        })
    }
}
