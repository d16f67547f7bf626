/*
 * Drives MainActivity under Robolectric to check the browser shell: the starting route, bottom-bar
 * navigation, the back stack across stop, restart and recreate, theme pickup on resume, the tab
 * cap and tab groups, bookmark folders, history filtering and every row of the More sheet. Each
 * test gets a freshly set-up activity, built only after WorkManager has been given a synchronous
 * executor. The helpers find views by content description or text, either in the activity's
 * content view or in the latest dialog. After each click they idle the main looper, so posted UI
 * work has run before anything is asserted.
 */
package holdings.metanet.jinbrowser

import android.os.Looper
import android.widget.EditText
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import holdings.metanet.jincore.ThemeCatalog
import holdings.metanet.jincore.ThemeChoice
import holdings.metanet.jincore.ThemeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The browser shell: home, navigation and back stack, tabs and groups, bookmarks, history and the More sheet. */
@RunWith(RobolectricTestRunner::class)
class MainActivityShellTest {
    /**
     * The controller is kept, not just the activity, so tests can drive lifecycle steps such as
     * pause, stop, restart and recreate.
     */
    private lateinit var ctl: ActivityController<MainActivity>
    /**
     * This is a getter, not a stored value, so after ctl.recreate() it returns the new activity
     * instance rather than the destroyed one.
     */
    private val a get() = ctl.get()

    @Before fun setUp() {
        // The synchronous executor runs enqueued work inline on the calling thread, so any work
        // started during a test finishes before the next assertion.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // setup() takes the activity through create, start, resume and visible, so the home screen
        // is already laid out when a test starts.
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Runs every task queued on the main looper, such as re-renders posted by clicks or text
     * changes.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Searches the whole window, bottom bar included, for the first view whose content description
     * equals label; !! fails the test if no such view exists.
     */
    private fun nav(label: String) { find(a.window.decorView) { it.contentDescription == label }!!.performClick(); idle() }
    private fun screen() = texts(a.content)
    /**
     * Sheets such as the More menu and the tab-group sheet are dialogs, so their views live under
     * the latest dialog's decor view and not under a.content.
     */
    private fun sheetRoot() = ShadowDialog.getLatestDialog()!!.window!!.decorView

    @Test fun startsOnHomeAndBottomBarOpensScreens() {
        assertEquals("home", a.route)
        val home = screen()
        assertTrue(home.contains("Jin Browser") && home.contains("Quick dial") && home.contains("Next step"))
        assertNotNull(find(a.content) { it is EditText })
        nav("Layers"); assertEquals("layers", a.route)
        nav("School"); assertEquals("school", a.route)
        // The Social route can carry a suffix after "social", so only the prefix is checked.
        nav("Social"); assertTrue(a.route.startsWith("social")); assertTrue(screen().contains("Square"))
        nav("Tabs"); assertEquals("tabs", a.route)
        nav("Home"); assertEquals("home", a.route)
        // Menu opens a dialog and leaves the route unchanged.
        nav("Menu"); assertTrue(ShadowDialog.getLatestDialog()!!.isShowing)
    }

    @Test fun backStackAndRouteSurviveRecreate() {
        a.open("names"); a.open("settings")
        // Opening a page pushes onto a stack whose root is always "home".
        assertEquals(listOf("home", "names", "settings"), a.stack)
        a.onBackPressedDispatcher.onBackPressed(); assertEquals("names", a.route)
        a.onBackPressedDispatcher.onBackPressed(); assertEquals("home", a.route)
        a.onBackPressedDispatcher.onBackPressed()   // the root page: the system takes Back, and the app goes to the back
        ctl.pause().stop().restart().start().resume()   // the user comes back
        // After the app returns from the background, the stack still works: one open followed by
        // one Back lands on home again.
        a.open("names"); a.onBackPressedDispatcher.onBackPressed(); assertEquals("home", a.route)
        // With true as the second argument, opening home drops everything above the root, as the
        // next assert shows.
        a.open("privacy"); a.open("home", true)
        assertEquals(listOf("home"), a.stack)
        a.open("privacy")
        // Both the route and the whole stack must survive a configuration change.
        ctl.recreate(); idle()
        assertEquals("privacy", a.route); assertEquals(listOf("home", "privacy"), a.stack)
    }

    @Test fun aThemeChosenElsewhereRetintsOnReturn() {
        assertEquals("Jin Court", a.th.name)
        ctl.pause().stop()
        // The choice is stored while the activity is stopped, so only the restart and resume path
        // can apply it.
        ThemeStore.set(a, ThemeChoice("porcelain"))   // picked in the theme chooser or by Jin Design
        ctl.restart().start().resume(); idle()
        assertEquals(ThemeCatalog.theme("porcelain").name, a.th.name)
    }

    @Test fun tabsAddSwitchCloseAndGroups() {
        // The tab list tops out at twelve: thirteen adds leave 12 tabs, and the current one is the
        // last, at index 11.
        repeat(13) { TabAddAction(a)() }
        assertEquals(12, a.tabs.size); assertEquals(11, a.curTab)
        // Each tab keeps its own route: moving away from a tab showing names to tab 0 brings back
        // tab 0's home page.
        a.open("names"); a.switchTab(0); assertEquals("home", a.route)
        a.closeTab(11); assertEquals(11, a.tabs.size)
        a.tabGroupSheet(0)
        // The group sheet's text field takes the group name, and the save row assigns tab 0 to
        // that group.
        find(sheetRoot()) { it is EditText }.let { (it as EditText).setText("Work") }
        tap(sheetRoot(), "Save to group")
        assertEquals("Work", a.tabGroupNames[0])
        a.open("tabs"); assertTrue(screen().contains("▾ Work"))
        // Tapping a group header collapses it and records the group name in collapsedTabGroups.
        tap(a.content, "▾ Work"); assertTrue("Work" in a.collapsedTabGroups)
        a.tabGroupSheet(0); tap(sheetRoot(), "Remove from group")
        // Removing a tab from its group leaves a null entry rather than a name.
        assertEquals(null, a.tabGroupNames[0])
    }

    @Test fun bookmarksAndFolders() {
        a.open("names")
        // Toggles the bookmark for the current route, names, using a sheet whose callback does
        // nothing.
        BookmarkToggleAction(a, false, a.sheet { _, _ -> })()
        assertTrue(a.browse.isBookmarked("names"))
        a.saveBookmarkFolders(listOf("Work")); a.setBookmarkFolder("names", "Work")
        // Star-prefixed label the bookmarks screen shows for the names page.
        val star = "★ .bsv Names"
        a.open("bookmarks"); assertTrue(screen().contains(star))
        // With the Work filter active, the bookmark still shows because it was filed under Work.
        BookmarkFilterChange(a)("Work"); assertTrue(screen().contains(star))
        // The Work filter stays in force across rerender, so a bookmark taken out of the folder
        // disappears from the list.
        a.setBookmarkFolder("names", null); a.rerender(); assertFalse(screen().contains(star))
        a.browse.toggleBookmark("names"); assertFalse(a.browse.isBookmarked("names"))
    }

    @Test fun historyRecordsFiltersClearsAndOpens() {
        a.open("names"); a.go("weather tomorrow")
        // Free text is not a route, so go() turns it into a search route.
        assertTrue(a.route.startsWith("search?"))
        val h = a.browse.history().map { it.route }
        // Visited pages go into history, but search results pages are never recorded.
        assertTrue("names" in h); assertTrue(h.none { it.startsWith("search?") })
        a.open("history")
        (find(a.content) { it is EditText } as EditText).setText("bsv"); idle()
        assertTrue(screen().contains(".bsv Names")); assertFalse(screen().contains("Jin Browser"))
        tap(a.content, ".bsv Names"); assertEquals("names", a.route)
        a.open("history"); tap(a.content, "Clear history")
        // After clearing, history is either empty or holds only the history page itself, depending
        // on whether that visit is recorded after the clear.
        assertTrue(a.browse.history().map { it.route } == listOf("history") || a.browse.history().isEmpty())
    }

    @Test fun moreSheetRowsOpenWhatTheyName() {
        // Maps each sheet row to the route it must open; the row name is used as the assertion
        // message, so a failure names the row.
        val opens = mapOf("Downloads" to "downloads", "Ask the founders" to "ask", "Layers" to "layers", "Hive Nodes" to "nodes",
            "Claim your agents" to "claim", "This phone's Hive Node" to ROUTE_PHONE_HIVE, "Court" to "court", "Sign in" to "signin",
            ".bsv Names" to "names", "Browser settings" to "settings", "Reader view" to "reader")
        for ((row, route) in opens) { nav("Menu"); tap(sheetRoot(), row); assertEquals(row, route, a.route) }
        // These rows act or open their own UI instead of a named route, so each is only tapped to
        // show that it runs without throwing.
        for (row in listOf("Tabs", "History", "Bookmarks", "Themes", "Privacy", "Updates", "Find on this screen", "Save this page",
                "Pin to quick dial", "Scan QR code", "Share this screen")) {
            nav("Menu"); tap(sheetRoot(), row)
        }
        // mapOf keeps insertion order, so reader is the last route opened by the first loop; the
        // pin and save rows must have acted on that page.
        assertTrue(a.quickDial().any { it.route == "reader" }); assertTrue(a.savedPages().any { it.route == "reader" })
    }
}
