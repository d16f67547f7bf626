/*
 * Robolectric tests of MainActivity's court-backed screens (downloads, court, layers, nodes and
 * the social routes) and of ActivityWorker's reply notifications. setUp prepares the application
 * before each test builds a fresh activity with start. Court calls finish asynchronously and post
 * back to the main looper, so every check waits through until, which idles the looper and polls
 * the visible texts. show opens a route and waits for a text, and snack waits for a text anywhere
 * in the window.
 */
package holdings.metanet.jinbrowser

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.widget.EditText
import androidx.work.testing.TestListenableWorkerBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Issue 5: the court's read screens, the Square and its notifications, against the court stand-in. */
@RunWith(RobolectricTestRunner::class)
class CourtScreensTest {
    /**
     * Set by start; each test calls start before anything reads it.
     */
    private lateinit var a: MainActivity

    @Before fun setUp() {
        startStandIns(RuntimeEnvironment.getApplication())
        snackbarsWithoutSlides(RuntimeEnvironment.getApplication())
    }

    private fun start(i: Intent? = null) { a = Robolectric.buildActivity(MainActivity::class.java, i).setup().get() }
    private fun screen() = texts(a.content)
    /** Lets the screen's court calls and their posts back run until [p] holds. */
    private fun until(p: () -> Boolean) {
        // Up to 400 rounds of idling the main looper, then a 20 ms sleep, about 8 seconds in all.
        // On failure the message lists the screen's texts.
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (p()) return; Thread.sleep(20) }
        throw AssertionError("never: ${screen()}")
    }
    private fun show(route: String, t: String) { a.open(route); until { t in screen() } }
    /**
     * Searches the whole window's view tree, not just a.content.
     */
    private fun snack(t: String) = until { t in texts(a.window.decorView) }

    @Test fun downloadsFromJinAppsListAndroidFirstWithEachStateThenOfflineCopy() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Gives this app and an installed package the same signer, with version code 22, before
        // the downloads list is read.
        val signer = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0a1b"))) }
        pm.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().packageName).signingInfo = signer
        pm.installPackage(PackageInfo().apply { packageName = "holdings.metanet.jincapsa"; longVersionCode = 22; signingInfo = signer })
        val jinApps = Robolectric.buildActivity(JinAppsActivity::class.java).setup().get()
        // Launches MainActivity with the intent that JinAppsActivity started, which must land on
        // the downloads route.
        start(shadowOf(jinApps).nextStartedActivity)
        assertEquals("downloads", a.route)
        until { "Copy link" in screen() }
        val s = screen()
        assertTrue(s.indexOf("Capsa") < s.indexOf("Jin Browser for Windows"))
        // The text right after "Mill Learning" must be its status.
        assertTrue(s[s.indexOf("Mill Learning") + 1] == "Not yet available" && "Update" in s && "Send to my PC" in s)
        offline {   // the court stops answering
            // With the court silent, downloads shows its saved copy labelled "Offline · saved ",
            // while layers shows an error.
            show("downloads", "Copy link"); assertTrue(screen().any { it.startsWith("Offline · saved ") })
            show("layers", "Can't reach the court right now.")
        }
    }

    @Test fun courtLayersAndNodesShowTheCourtsRecords() {
        start()
        show("court", "Seats")
        assertTrue(screen().containsAll(listOf("Sign the 5.0.9 release list", "In progress · Jin Warden", "jin-herald", "vacant")))
        show("layers", "L3  School"); assertTrue("DOWN" in screen())
        show("nodes", "Cell factory")
        assertTrue(screen().any { it.endsWith("enrolled nodes heard from in the last minute.") } && "Jin Browser on my node" in screen())
    }

    @Test fun squareListsNewestFirstPostsRepliesAndShowsRefusals() {
        start()
        a.dev().edit().putString("paymail", "scribe@wallet.example").apply()   // this phone thinks so; the court doesn't
        // The post is refused because the court has no sign-in for this phone, whatever the local
        // preference says.
        SquarePostTask("Hello", null, a)(); snack("Sign this phone in first")
        a.dev().edit().remove("paymail").apply()
        AttestSigninTask(a, "scribe@wallet.example")(); until { a.signedIn() != null }
        show("social?square", "Reply")
        val s = screen()
        val at = { p: String -> s.indexOfFirst { it.startsWith(p) } }
        // Newest first: #3 sits above #2, and the line under #3 marks it as a reply to #2.
        assertTrue(at("#3 · ") < at("#2 · ") && s[at("#3 · ") + 1] == "↳ reply to #2")
        tap(a.content, "Reply")
        until { "Replying to #3" in screen() }
        (find(a.content) { it is EditText } as EditText).setText("Agreed, scribe.")
        tap(a.content, "Post"); snack("✓ Posted")
        until { "Agreed, scribe." in screen() }
        val t = screen()
        // The new reply sits above the older post and is marked as a reply to #3.
        assertTrue(t.indexOf("Agreed, scribe.") < t.indexOf("Thank you, tutor.") && "↳ reply to #3" in t)
        SquarePostTask("", null, a)(); snack("Not posted: Write something first")
        // Three posts in a row bring the rate-limit refusal.
        repeat(3) { SquarePostTask("tick $it", null, a)() }; snack("Too many posts — wait a minute")
    }

    @Test fun socialRoomsThreadsAndProfiles() {
        start()
        show("social?rooms", "Reading 1")
        tap(a.content, "Reading 1"); until { "Lesson 3 is up." in screen() }
        show("social?threads", "Jin Herald: Announcing it on the Square.")
        show("social?profiles", "jin-tutor")
    }

    @Test fun notificationsFindRepliesToMeAndTheMoreSheetTurnsThemOff() {
        start()
        a.dev().edit().putString("paymail", "tutor@wallet.example").apply()
        a.getSharedPreferences("notify", 0).edit().putInt("lastSeq", 1).apply()   // an earlier sweep saw post #1
        val nm = shadowOf(a.getSystemService(NotificationManager::class.java))
        // Runs one ActivityWorker pass synchronously and waits for its result.
        fun sweep() = TestListenableWorkerBuilder.from(a, ActivityWorker::class.java).build().startWork().get()
        fun toggle() = repeat(2) {   // the More sheet's row opens the Notifications sheet, whose row switches them
            if (it == 0) find(a.window.decorView) { v -> v.contentDescription == "Menu" }!!.performClick()
            // The row's label shows the current state from ActivityWorker.enabled, so the tap
            // looks for "on" or "off" to match.
            tap(ShadowDialog.getLatestDialog()!!.window!!.decorView, "Notifications: " + if (ActivityWorker.enabled(a)) "on" else "off")
        }
        toggle(); snack("Notifications off")
        // While notifications are off, a sweep posts nothing.
        sweep(); assertEquals(0, nm.allNotifications.size)
        toggle(); snack("Notifications on")
        sweep()
        // With lastSeq at 1, the sweep yields exactly one notification, a reply to this paymail,
        // whose intent opens the Square route.
        val n = nm.allNotifications.single()
        assertEquals("scribe@wallet.example replied", n.extras.getString("android.title"))
        assertEquals("social?square", shadowOf(n.contentIntent).savedIntent.getStringExtra("route"))
    }
}
