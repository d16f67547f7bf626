/*
 * Robolectric tests that drive MainActivity through its screens as a user would, then check the
 * route, the visible texts, started intents, the clipboard and prefs. Small helpers find a view by
 * its text, hint or icon description and climb to the ancestor that takes the tap. They type into
 * the first shown box with a given hint and pump the main looper after each step, while waitFor
 * polls for work that finishes off the main thread. startStandIns and snackbarsWithoutSlides run
 * before a fresh activity is built for each test.
 */
package holdings.metanet.jinbrowser

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import holdings.metanet.jincore.JinApp
import holdings.metanet.jincore.PackSwapManager
import holdings.metanet.jincore.ThemeLayer
import holdings.metanet.jincore.ThemeStore
import holdings.metanet.stubs.InstallPhone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.io.File

/** The browser tools (issue 10): search box, reader, saved pages, scan, names and paymail, Capsa, privacy, themes, settings, quick dial, share and find. */
@RunWith(RobolectricTestRunner::class)
class BrowserToolsTest {
    private lateinit var ctl: ActivityController<MainActivity>
    /**
     * A getter, so each use reads the activity of the controller built for the current test.
     */
    private val a get() = ctl.get()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        startStandIns(app)
        snackbarsWithoutSlides(RuntimeEnvironment.getApplication())
        // setup() takes the activity through create, start and resume, so it is already showing
        // before any test step.
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Polls up to 400 times, 25 ms apart (about 10 s of sleeping), pumping the main looper each
     * round, then fails with timed out.
     */
    private fun waitFor(what: () -> Boolean) { repeat(400) { idle(); if (what()) return; Thread.sleep(25) }; error("timed out") }
    /**
     * The most recent dialog, which may already be dismissed; callers use it right after opening a
     * sheet.
     */
    private fun sheet() = ShadowDialog.getLatestDialog()!!.window!!.decorView
    private fun all() = texts(a.window.decorView)
    /**
     * all covers the whole window, including the bottom bar and any snackbar, while screen covers
     * only the content area.
     */
    private fun screen() = texts(a.content)
    /**
     * Takes the first TextView with exactly that text and climbs its parents until one has a click
     * listener (or is long-clickable), so a tap on a row's label reaches the row.
     */
    private fun click(t: String, root: View = a.window.decorView, long: Boolean = false) {
        var v: View? = find(root) { it is TextView && it.text.toString() == t } ?: error("no '$t' in ${texts(root)}")
        while (v != null && !(if (long) v.isLongClickable else v.hasOnClickListeners())) v = v.parent as? View
        if (long) v!!.performLongClick() else v!!.performClick(); idle()
    }
    private fun nav(icon: String) { find(a.window.decorView) { it.contentDescription == icon }!!.performClick(); idle() }
    private fun more(row: String) { nav("Menu"); click(row, sheet()) }
    /**
     * Showing dialogs are searched before the activity window, and firstNotNullOf throws when no
     * shown box has that hint. The box is returned so callers can fire its editor action.
     */
    private fun type(hint: String, s: String) = (ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView } + a.window.decorView)
        .firstNotNullOf { r -> find(r) { it is EditText && it.isShown && it.hint == hint } as EditText? }.apply { setText(s); idle() }
    private fun started() = shadowOf(a).nextStartedActivity
    private fun clip() = a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
    /** The scanner the app started hands back what the camera read. */
    private fun scanned(s: String) {
        val r = shadowOf(a).nextStartedActivityForResult
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", r.intent.component!!.className)
        // Hands back the result with the SCAN_RESULT extra, as the scanner activity would.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", s)); idle()
    }

    @Test fun homeSearchBox() {
        val box = "Paymail, .bsv name or search"
        // The GO keyboard action submits the box just as the Go button does.
        type(box, "alice@example.com").onEditorAction(EditorInfo.IME_ACTION_GO); idle()
        // SearchLogic's and NameLookup's patterns are blank hidden strings: the paymail opens its lookup, which rejects it.
        assertEquals("paymail/alice@example.com", a.route); assertTrue(screen().contains("Not looked up"))
        nav("Home"); type(box, "my seed phrase"); click("Go")
        // Input that reads as a seed phrase is refused, so the route stays home and the refusal
        // note shows.
        assertEquals("home", a.route); assertTrue(all().contains(SearchRefusal.REFUSAL_NOTE))
        type(box, "hive nodes"); click("Go")
        // The query is URL-encoded into the route, so the space becomes %20.
        assertEquals("search?hive%20nodes", a.route); assertTrue(screen().contains("Search: hive nodes"))
        // Searches are kept out of the browsing history.
        assertTrue(a.browse.history().none { it.route.startsWith("search") })
        val hit = { k: String, s: Double -> SearchLogic.Hit(k, k + s, "", null, null, null, s) }
        // The web hit scores highest yet its group comes last, and both app hits share one group,
        // so groups follow a fixed kind order rather than score.
        assertEquals(listOf("Names", "Apps", "Web"), SearchLogic.grouped(listOf(hit("web", 3.0), hit("app", 1.0), hit("paymail", 1.0), hit("app", 2.0))).map { it.first })
    }

    @Test fun readerView() {
        more("Reader view"); click("Read")
        // With an empty box, Read only shows the hint and never starts a fetch.
        assertTrue(all().contains("Paste an article link first")); assertFalse(a.readerTried)
        type("Paste an article link", "https://app.example/articles/hive.html"); click("Read")
        // readerTried is polled because the article arrives after a background fetch.
        waitFor { a.readerTried }
        assertTrue(screen().contains("How the Hive & the court work"))
        // The article's paragraphs are joined by one blank line.
        assertTrue(screen().contains("Hive nodes are machines that serve the court's cells to every phone that asks for them.\n\n" +
            "Each node syncs the cells it hosts and sends a heartbeat every few minutes."))
        // Saves the article just read, which the saved-pages step below reopens.
        more("Save this page")
        // A link without a scheme is still read, and a page with no article text gives the retry
        // message.
        type("Paste an article link", "app.example/articles/empty.html"); click("Read")
        waitFor { a.readerTried }
        assertTrue(screen().contains("That link had no article text to show. Try another link."))
        nav("Home"); click("Saved pages"); click("How the Hive & the court work")   // the saved article, by its link
        waitFor { a.readerTried && screen().any { it.startsWith("Hive nodes are machines") } }
        assertEquals("reader", a.route)
    }

    @Test fun savedPagesReopenOfflineAndOfflineCache() {
        // The court screen fills in asynchronously, and Seats shows it has loaded.
        a.open("court"); waitFor { screen().contains("Seats") }
        more("Save this page"); assertTrue(all().contains("Saved for offline reading"))
        nav("Home"); click("Saved pages")
        assertTrue(screen().contains("Court"))
        // Reopened inside offline, the saved page is expected to show its Offline · saved line and
        // keep the court route.
        offline { click("Court"); waitFor { screen().any { it.startsWith("Offline · saved") } } }
        assertEquals("court", a.route)
        val url = "https://app.example/articles/hive.html"
        val cache = OfflineCache(a)
        // The first fetch goes over the network and says so in the X-Jin-Offline header.
        assertEquals("network", cache.fetch(url)!!.responseHeaders["X-Jin-Offline"])
        val kept = offline { cache.fetch(url)!! }
        // Offline, the same URL comes back from the cache with only that header, the stored MIME
        // type and body, and lastServedFromCache names the URL.
        assertEquals(mapOf("X-Jin-Offline" to "cache"), kept.responseHeaders); assertEquals("text/html", kept.mimeType)
        assertTrue(kept.data.readBytes().decodeToString().contains("<title>How the Hive")); assertEquals(url, cache.lastServedFromCache)
    }

    @Test fun scanShowsEachKindWithItsActions() {
        val link = "https://news.example/story?id=7&utm_source=feed&fbclid=abc"
        more("Scan QR code"); scanned(link)
        assertTrue(texts(sheet()).containsAll(listOf(link, "Open", "Copy")))
        click("Copy", sheet()); assertEquals(link, clip())
        // Open drops utm_source and fbclid but keeps id, while Copy above kept the full link.
        click("Open", sheet()); started().let { assertEquals(Intent.ACTION_VIEW to "https://news.example/story?id=7", it.action to it.dataString) }
        // Tracking parameters stay on this link even while blocking is on.
        a.openOutside("https://api.example/setup?utm_source=feed"); assertEquals("https://api.example/setup?utm_source=feed", started().dataString)   // the court's link
        // TrackerToggle switches blocking off, after which the same link opens unchanged.
        TrackerToggle(a)(); a.openOutside(link); assertEquals(link, started().dataString)
        a.startScan(); scanned("bitcoin:1BoatSLRHtKNngkdXEeobR76b53LETtpyT?amount=0.01")
        assertTrue(texts(sheet()).contains("1BoatSLRHtKNngkdXEeobR76b53LETtpyT"))
        // For a payment URI the sheet offers the bare address, without the amount query.
        click("Copy address", sheet()); assertEquals("1BoatSLRHtKNngkdXEeobR76b53LETtpyT", clip())
        click("Scan again", sheet()); scanned("hello court")
        click("Copy", sheet()); assertEquals("hello court", clip())
        // Plain text offers a search, which routes to search with the text encoded.
        click("Look it up", sheet()); assertEquals("search?hello%20court", a.route)
        a.startScan(); scanned("paymail:alice@example.com")
        // A paymail: URI opens the lookup route directly.
        assertEquals("paymail/alice@example.com", a.route)
    }

    @Test fun bsvNamesLookUpTakenFreeRecentAndShare() {
        a.setMyPaymail("jin@capsa.bsv")
        more(".bsv Names"); assertTrue(screen().contains("Your name: jin.bsv"))
        type("name", "jin"); click("Look up"); waitFor { screen().contains("TAKEN") }
        assertTrue(screen().contains("jin.bsv belongs to jin@capsa.bsv"))
        type("name", "nobody"); click("Look up"); waitFor { screen().contains("FREE") }
        assertTrue(screen().contains("No one holds nobody.bsv yet."))
        type("name", "bad name!"); click("Look up"); waitFor { screen().contains("Couldn't check: That isn't a paymail or a .bsv name.") }
        // After a rerender the own name is still listed, but the free name just looked up is not.
        a.rerender(); assertTrue(screen().contains("jin.bsv")); assertFalse(screen().contains("nobody.bsv"))
        click("Share my name")
        // Sharing goes through a chooser, so the text sits on the wrapped EXTRA_INTENT.
        assertEquals("jin.bsv", started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun paymailRouteRejectsAndLookupCards() {
        // The address mixes scripts, as the expected MIXED_SCRIPT reason shows; it is encoded into
        // the route and shown back unchanged as the first line.
        a.open("paymail/" + Uri.encode("аlice@example.com"))
        assertEquals("аlice@example.com", screen().first())
        // The card is refused without a lookup and also shows the address in punycode.
        assertTrue(screen().containsAll(listOf("Not looked up", NameLookup.Reason.MIXED_SCRIPT.text, "xn--lice-43d@example.com")))
        // NameLookup's guard refuses the stand-in's loopback address.
        val why = (NameLookup.CourtPaymailNames.resolve(NameLookup.Parsed.BsvName("jin"), NameLookup.HttpsFetch()) as NameLookup.Outcome.Unavailable).why
        assertEquals("Stopped: host resolved to a non-public address.", why)
        val pki = "https://example.com/id/{alias}@{domain.tld}"
        // A fake fetch: discovery always answers 200 with a capability pointing at the pki
        // template, and the identity request answers with status ident.
        fun host(ident: Int) = object : NameLookup.Fetch {
            override fun get(url: String) = if (url.endsWith("bsvalias")) NameLookup.Resp(200, """{"bsvalias":"1.0","capabilities":{"":"$pki"}}""")
                else NameLookup.Resp(ident, """{"handle":"alice@example.com","name":"Alice"}""")
        }
        val alice = NameLookup.Parsed.Paymail("alice", "example.com")
        // Clearing content first leaves only the new card for screen() to read.
        a.content.removeAllViews(); a.lookupCard("alice@example.com", NameLookup.lookupPaymail(alice, host(200)), null)
        assertTrue(screen().containsAll(listOf("Alice", "alice@example.com", "Open in Capsa", "Copy paymail")))
        // With Capsa absent, opening it copies the paymail and says so.
        click("Open in Capsa"); assertEquals("alice@example.com", clip())
        assertTrue(screen().contains("Capsa isn't on this phone, so the paymail was copied instead."))
        a.content.removeAllViews(); a.lookupCard("alice@example.com", NameLookup.lookupPaymail(alice, host(404)), null)
        assertTrue(screen().contains("Not found"))
        // A 500 from the identity host gives the unavailable card with the status named.
        a.content.removeAllViews(); a.lookupCard("jin", NameLookup.CourtPaymailNames.resolve(NameLookup.Parsed.BsvName("jin"), host(500)), null)
        assertTrue(screen().containsAll(listOf(NameLookup.UNAVAILABLE, "The identity lookup answered HTTP 500.")))
    }

    @Test fun capsaOpensWhenInstalledElseTheMissingNote() {
        nav("Capsa")
        assertEquals("capsa", a.route); assertTrue(screen().contains("Capsa is the Jin wallet app. It isn't installed on this phone yet."))
        // Installs the Capsa package at version code 1.
        InstallPhone.install(app, JinApp.CAPSA.pkg, 1)
        nav("Home"); nav("Capsa")
        // Once Capsa is installed, its icon starts that app instead and the route stays home.
        assertEquals(JinApp.CAPSA.pkg, started().component!!.packageName); assertEquals("home", a.route)
        a.open("capsa"); click("Open Capsa"); assertEquals(JinApp.CAPSA.pkg, started().component!!.packageName)
    }

    @Test fun privacyTrackersAndSavedData() {
        // Waits until the court screen has written its API cache, so there is data to count and
        // clear.
        a.open("court"); waitFor { File(a.cacheDir, "api").list().orEmpty().isNotEmpty() }
        more("Save this page"); waitFor { File(a.filesDir, "offline").list().orEmpty().isNotEmpty() }   // its shell page, kept for offline
        // The sheet's row shows the current state, and tapping it turns blocking off.
        more("Privacy"); click("Tracker blocking: on", sheet())
        assertFalse(a.trackerBlocked())
        more("Privacy"); click("Privacy", sheet())
        // Two rows report stored sizes in KB.
        assertEquals("privacy", a.route); assertEquals(2, screen().count { it.endsWith(" KB stored") })
        click("Turn on"); assertTrue(a.trackerBlocked())
        click("Clear saved court data"); waitFor { all().contains("Saved court data cleared") }
        click("Clear cached web files"); waitFor { all().contains("Cached web files cleared") }
        // Both the API cache and the offline pages are empty after the two clears.
        assertTrue(File(a.cacheDir, "api").list().isNullOrEmpty()); assertTrue(File(a.filesDir, "offline").list().isNullOrEmpty())
    }

    @Test fun themesLayersPacksScheduleAndProvider() {
        a.open("themes")
        assertTrue(screen().contains("Design packs aren't bundled in this build yet."))
        // Tapping a layer pins it to the current theme, jin, and stays on the themes screen.
        click("Colours"); assertEquals("jin", ThemeStore.choice(a).layers[ThemeLayer.COLORS]); assertEquals("themes", a.route)
        val provider = Robolectric.setupContentProvider(ThemeProvider::class.java)
        // Calls to the provider come from this app's own package.
        shadowOf(provider).setCallingPackage(a.packageName)
        val uri = { p: String -> Uri.parse("content://holdings.metanet.jinbrowser.themes$p") }
        // /choice returns the choice JSON in column 0, with layers included.
        assertTrue(provider.query(uri("/choice"), null, null, null, null)!!.use { it.moveToFirst(); it.getString(0) }.contains("\"COLORS\":\"jin\""))
        // /packsadd installs the pack and reports one row changed.
        assertEquals(1, provider.update(uri("/packsadd"), ContentValues().apply { put("packs", """{"id":"lotus","name":"Lotus","blurb":"Pink and jade","edition":"Spring"}""") }, null, null))
        // The pack's edition is shown as Spring edition.
        a.rerender(); assertTrue(screen().containsAll(listOf("Lotus", "Spring edition")))
        click("Apply"); assertEquals("lotus", PackSwapManager.activePack(a)); assertTrue(screen().contains("✓ Lotus"))
        // /designpack reports the applied pack as active.
        assertTrue(provider.query(uri("/designpack"), null, null, null, null)!!.use { it.moveToFirst(); it.getString(0) }.contains("\"active\":\"lotus\""))
        // The schedule defaults, 420 and 1260 minutes in ThemeStore.scheduled, show as 07:00 and
        // 21:00.
        assertTrue(screen().containsAll(listOf("07:00", "21:00")))
        // Typing alone stores the start: 6:30 is 6 × 60 + 30 = 390 minutes.
        type("Day starts 07:00", "6:30"); assertEquals(390, a.browserPrefs().getInt("sched_day_min", 0))
        click("Turn schedule on"); assertTrue(a.browserPrefs().getBoolean("sched_enabled", false))
        // Without the Design app, the local ThemeChooserActivity opens instead.
        click("Open Jin Design"); assertEquals("holdings.metanet.jincore.ThemeChooserActivity", started().component!!.className)
        InstallPhone.install(app, JinApp.DESIGN.pkg, 1)
        // Once Design is installed, the same button starts that package.
        click("Open Jin Design"); assertEquals(JinApp.DESIGN.pkg, started().component!!.packageName)
    }

    @Test fun browserSettingsAndHomeLayout() {
        more("Browser settings"); click("DuckDuckGo")
        assertEquals("DuckDuckGo", a.browserPrefs().getString("search_engine", null))
        // A typed search opens the chosen engine outside the app with the query encoded, and the
        // route stays on settings.
        a.go("hive nodes"); assertEquals("https://duckduckgo.com/?q=hive%20nodes", started().dataString); assertEquals("settings", a.route)
        click("Block trackers"); assertFalse(a.trackerBlocked())
        click("Home layout"); assertEquals("homelayout", a.route)
        // Sections are found as groups whose first text is their title; Quick dial is moved up and
        // Next step is hidden.
        val up = find(a.content) { it is ViewGroup && texts(it).firstOrNull() == "Quick dial" }!!
        click("↑", up); click("Hide", find(a.content) { it is ViewGroup && texts(it).firstOrNull() == "Next step" }!!)
        nav("Home"); val home = screen()
        // On home, the moved section now sits above the search box's Go button and the hidden one
        // is gone.
        assertTrue(home.indexOf("Quick dial") < home.indexOf("Go")); assertFalse(home.contains("Next step"))
    }

    @Test fun quickDialShareAndFind() {
        a.open("names"); more("Pin to quick dial"); nav("Home")
        // A long press on the pinned tile opens the rename sheet.
        click(".bsv Names", long = true)
        type("Tile name", "Names"); click("Save name", sheet())
        assertTrue(screen().contains("Names")); assertEquals("Names", a.quickDial().single().title)
        click("Names", long = true); click("Remove from quick dial", sheet())
        // Removing the only tile brings back the empty hint.
        assertTrue(a.quickDial().isEmpty()); assertTrue(screen().contains("Pin a screen from the menu to keep it here."))
        a.open("names"); more("Share this screen")
        val send = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared subject is the screen title, and the text is the link browse.urlFor gives for
        // that route.
        assertEquals(".bsv Names", send.getStringExtra(Intent.EXTRA_SUBJECT)); assertEquals(a.browse.urlFor("names"), send.getStringExtra(Intent.EXTRA_TEXT))
        more("Find on this screen"); type("Find on this screen", "who holds").onEditorAction(EditorInfo.IME_ACTION_SEARCH); idle()
        // A find hit is marked by a ColorDrawable background, and the first one found is the row
        // holding who holds.
        val lit = find(a.content) { it is TextView && it.background is ColorDrawable }!! as TextView
        assertEquals("Look up who holds a name", lit.text.toString())
    }
}
