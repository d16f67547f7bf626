/*
 * Drives MainActivity's identity screens through their visible text under Robolectric: device-key
 * and manual sign-in, restore, sign-out, paged accounts and candidate sync, agent and GitHub
 * claims, the dossier, linking a sibling app, and node consent. Tests find views by their shown
 * text, click the nearest clickable ancestor, and poll with until, which idles the main looper so
 * posted UI work and background results land. Before each test the device is marked secure and a
 * fresh activity is built. AndroidKeyStoreStub.userAuthenticated is turned off to trigger a
 * screen-lock confirmation and back on before its result is delivered.
 */
package holdings.metanet.jinbrowser

import android.app.Activity
import android.app.KeyguardManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import holdings.metanet.jincore.SessionKey
import holdings.metanet.stubs.AndroidKeyStoreStub
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Identity jobs against the court stand-in: sign in (device key, manual), restore, sign out, accounts,
 *  claims (v2 and GitHub), the dossier, linking a sibling app, and node consent. */
@RunWith(RobolectricTestRunner::class)
class IdentityJobsTest {
    /**
     * The controller is kept instead of the activity, so a test can restart the app by assigning a
     * newly built controller.
     */
    private lateinit var ctl: ActivityController<MainActivity>
    /**
     * A getter, so after ctl is replaced every helper works on the new activity.
     */
    private val a get() = ctl.get()
    private val scribe = "scribe@wallet.example"
    /**
     * The provider is passed directly to each getInstance call, without being registered globally.
     */
    private val bc = BouncyCastleProvider()

    @Before fun setUp() {
        startStandIns(RuntimeEnvironment.getApplication())
        snackbarsWithoutSlides(RuntimeEnvironment.getApplication())
        // A secure lock screen is needed for the screen-lock confirmations in the claim and link
        // tests; KeyguardManager gives no confirm intent without one.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)!!).setIsDeviceSecure(true)
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun until(what: String, ok: () -> Boolean) {
        // At most 400 polls of 25 ms, about 10 seconds. The failure message lists the whole
        // screen.
        repeat(400) { idle(); if (ok()) return; Thread.sleep(25) }
        throw AssertionError("never: $what; screen: ${screen()}")
    }
    /**
     * Collects v and all its descendants that match p, depth first and in child order.
     */
    private fun all(v: View, p: (View) -> Boolean): List<View> = (if (p(v)) listOf(v) else emptyList()) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), p) } } ?: emptyList())
    /**
     * Reads the whole window's decor view, so text outside the content area counts too.
     */
    private fun screen() = shownTexts(a.window.decorView)
    private fun shows(t: String) = screen().any { t in it }
    private fun click(t: String, n: Int = 0) {
        // Matches only shown TextViews whose text is exactly t. Each match climbs its parents to
        // the first view with a click listener, and distinct() merges matches that share that
        // view. n then picks among those in tree order and throws if there are not enough.
        all(a.window.decorView) { it.isShown && it is TextView && it.text.toString() == t }
            .mapNotNull { v -> generateSequence(v) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } }.distinct()[n].performClick(); idle()
    }
    /**
     * The n-th EditText in the content tree, in tree order.
     */
    private fun type(s: String, n: Int = 0) = (all(a.content) { it is EditText }[n] as EditText).setText(s)
    private fun signIn() {
        a.attestSignin(scribe)
        // Sign-in is complete only when the paymail is set, a session key exists and the app has
        // moved to accounts.
        until("signed in with a session key") { a.signedIn() == scribe && SessionKey.publicKeyB64() != null && a.route == "accounts" }
    }
    /**
     * Signs the text bytes with SHA256withECDSA using the PKCS#8 key in IDENTITY_KEY and returns
     * the signature as Base64 with no line breaks, the form the manual form accepts.
     */
    private fun identitySign(text: String): String = java.security.Signature.getInstance("SHA256withECDSA", bc).run {
        initSign(KeyFactory.getInstance("EC", bc).generatePrivate(PKCS8EncodedKeySpec(Base64.decode(IDENTITY_KEY, 0))) as PrivateKey)
        update(text.toByteArray()); Base64.encodeToString(sign(), Base64.NO_WRAP)
    }

    @Test fun signInWithTheDeviceKey() {
        a.open("signin")
        click("Sign in")
        // An empty paymail is refused on the form.
        until("the form refuses an empty paymail") { shows("That isn't a paymail") }
        type("nobody@wallet.example"); click("Sign in")
        // An unknown paymail leads to the claim route.
        until("an unknown paymail leads to the claim step") { a.route == "claim" && shows("First time on this phone") }
        a.open("signin"); type(scribe); click("Sign in")
        until("bound and on My accounts") { a.route == "accounts" && a.signedIn() == scribe && a.myPaymail() == scribe }
        until("a session key registered") { SessionKey.publicKeyB64() != null }
        assertTrue(shows("Show my accounts"))
    }

    @Test fun signInManuallyWithAChallenge() {
        a.open("signin"); click("Using a different wallet? Sign manually")
        type(scribe); click("Get challenge")
        until("a challenge") { a.challenge != null }
        val msg = a.challenge!!.getString("message")
        assertTrue(shows(msg)); click("Copy message")
        assertEquals(msg, a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        // Start over clears the challenge and returns to the first step.
        click("Start over"); assertNull(a.challenge); assertTrue(shows("1 · Your paymail"))
        type(scribe); click("Get challenge"); until("a second challenge") { a.challenge != null }
        // A signature that is not valid is sent, the court's error is shown, and nothing is signed
        // in.
        type("MEUCIQDwrong"); click("Sign in")
        until("the court's error") { shows("That signature isn't from $scribe's identity key.") }
        assertNull(a.signedIn())
        type(scribe); click("Get challenge"); until("a third challenge") { a.challenge != null }
        // The third challenge's message, signed with the real identity key, signs the phone in.
        type(identitySign(a.challenge!!.getString("message"))); click("Sign in")
        until("signed in") { a.signedIn() == scribe && shows("✓ SIGNED IN") }
    }

    @Test fun restoreFromTheCourtAndSilentlyAtStart() {
        signIn()
        // Clearing the device prefs removes the local sign-in, so it can only come back from the
        // court.
        a.dev().edit().clear().commit()
        a.open("signin"); click("Restore from the court")
        until("restored") { a.signedIn() == scribe && shows("Restored: signed in as $scribe.") }
        a.dev().edit().clear().commit()
        // With a root id in the claim store, a freshly built activity restores the sign-in at
        // start with no tap.
        a.claimStore().edit().putString("rootId", "root-scribe").commit()
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        until("restored at start") { a.signedIn() == scribe }
    }

    @Test fun signOutThisPhoneLastsAcrossARestart() {
        signIn()
        a.claimStore().edit().putString("rootId", "root-scribe").commit()
        a.open("signin"); click("Sign out this phone")
        until("signed out") { a.signedIn() == null && shows("Restore from the court") && shows("Signed out this phone") }
        assertNull(SessionKey.publicKeyB64())
        // After signing out, only the "signed_out" marker is left in the device prefs, and that
        // marker persists across the restart.
        assertEquals(setOf("signed_out"), a.dev().all.keys)
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        // About a second of idling gives any start-up restore its chance to run before checking
        // that none happened.
        repeat(40) { idle(); Thread.sleep(25) }
        assertNull(a.signedIn())
        a.loadAccounts()
        // The court now refuses this phone's accounts request.
        until("the court forgot this phone") { shows("Couldn't load accounts: Sign this phone in first") }
    }

    @Test fun myAccountsPagedAndCandidatesSynced() {
        signIn()
        click("Show my accounts")
        until("accounts") { shows("Seats") }
        assertTrue(shows("Jin Scribe") && shows("$scribe · Signed in on this phone"))
        // 230 valid paymails plus one that is not a paymail, 231 candidates in all.
        val known = (1..230).map { "friend$it@wallet.example" } + "not a paymail"
        // Runs on its own thread, as it would off the main thread.
        Thread(SyncCandidatesAction(known, a, false)).start()
        // All 231 candidates appear in the cached accounts once both batches are done.
        until("two pages after two batches") { a.accountsCache?.getJSONArray("accounts")?.length() == 231 }
        assertTrue(shows("Not listed: not a paymail") && shows("Checked 231 of 231 candidates, 1 matched."))
        click("Sync candidates")
        until("the known list replaced the court's") { shows("Court now checks 1 of 1 candidates at sign-in.") }
    }

    @Test fun claimYourAgentsWithTheAttestedKey() {
        a.open("claim")
        type("jin-nobody"); click("Start my claim")
        // An unknown agent id gets the court's 404 ANCHOR_UNKNOWN line.
        until("ClaimError's line") { shows("The court doesn't know that agent id. (HTTP 404 ANCHOR_UNKNOWN)") }
        type("jin-warden"); click("Start my claim")
        until("the fingerprint step") { shows("Step 2 · Prove it's you") }
        click("Link GitHub")
        until("GitHub opened outside") { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        // The browser opens the court's GitHub authorize URL carrying the claim.
        assertTrue(shadowOf(a).nextStartedActivity.dataString!!.contains("/github/authorize?claim="))
        // Drains the queued for-result starts so that the peek below sees only the screen-lock
        // request.
        while (shadowOf(a).nextStartedActivityForResult != null) Unit
        // Turned off, so the next use of the device key needs the screen lock confirmed first.
        AndroidKeyStoreStub.userAuthenticated = false
        click("Prove it's me")
        until("the screen lock asked") { shadowOf(a).peekNextStartedActivityForResult() != null }
        val ask = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, ask.action)
        AndroidKeyStoreStub.userAuthenticated = true
        // Turned on before the result is delivered, so the retried key use succeeds.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null)
        until("the result") { shows("Jin Warden claimed") }
        assertTrue(shows("This phone bound as your device key") && shows("Companies derived from the same act: North Guild."))
        assertTrue(a.claimRootId!!.startsWith("root-") && shows("Root ${a.claimRootId}"))
    }

    @Test fun claimWithGitHubThenBindThisPhone() {
        a.open("claim"); click("Claim with GitHub")
        until("the ticket") { a.claimTicket != null && shows("Check now") }
        // The browser URL ends with the issued ticket.
        assertTrue(shadowOf(a).nextStartedActivity.dataString!!.endsWith("ticket=${a.claimTicket}"))
        // Set to this path, the check gets a 200 whose body is not JSON. The finally block clears
        // the property so later calls are answered normally.
        System.setProperty("court.proxy", "/v1/court/owner/github/native/ticket")   // a 200 that isn't JSON
        try { click("Check now"); until("told") { shows("The court didn't answer - try again.") } } finally { System.clearProperty("court.proxy") }
        // The third EditText on the screen.
        type("owner@wallet.example", 2); click("Bind this phone")
        until("bound and redeemed") { shows("Founder token chained") && a.signedIn() == "owner@wallet.example" }
        assertTrue(shows("bound") && a.claimRootId!!.startsWith("root-gh-") && a.claimLogin == "octo-scribe")
    }

    @Test fun dossierAfterTheFirstMeeting() {
        a.open("claim"); click("Claim with GitHub"); until("ticket") { a.claimTicket != null }
        // Fetches the ticket result directly instead of tapping "Check now".
        a.fetchClaimTicket(); until("result") { shows("Our first meeting") }
        click("Our first meeting")
        until("facts") { shows("Ada Scribe") && shows("Lisbon") && shows("North Guild") }
        // Edits the second fact with the second field and its Correct button.
        type("Porto", 1); click("Correct", 1)
        until("corrected on reload") { shows("Porto") && !shows("Lisbon") }
        click("Forget", 0)
        until("forgotten on reload") { !shows("Ada Scribe") && shows("Porto") }
        click("Never learn", 1)
        until("a never-learn rule") { shows("Never-learn rules (1)") && shows("Never learn: Employer") && !shows("North Guild") }
    }

    @Test fun linkASiblingJinApp() {
        signIn()
        val pm = shadowOf(a.packageManager)
        // The phone's own package and the sibling get the same signature, so the sibling counts as
        // signed by the same key.
        pm.getInternalMutablePackageInfo(a.packageName).signatures = arrayOf(Signature("0a0b"))
        pm.installPackage(PackageInfo().apply { packageName = "holdings.metanet.jincapsa"; signatures = arrayOf(Signature("0a0b")) })
        AndroidKeyStoreStub.userAuthenticated = false
        // Returns the link activity's controller, and get() gives the activity.
        val link = askToLink("holdings.metanet.jincapsa", System.currentTimeMillis()).get()
        until("the screen lock asked") { shadowOf(link).peekNextStartedActivityForResult() != null }
        AndroidKeyStoreStub.userAuthenticated = true
        shadowOf(link).receiveResult(shadowOf(link).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        // The link activity finishes on its own once the confirmed link is done.
        until("linked") { link.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(link).resultCode)
        assertTrue(shadowOf(link).resultIntent.getBooleanExtra("linked", false))
        // A request timestamped 600,000 ms (10 minutes) ago is refused as expired. A package that
        // is not installed with the shared signature is not allowed.
        for ((pkg, ts, note) in listOf(Triple("holdings.metanet.jincapsa", System.currentTimeMillis() - 600_000, "That link request expired. Try again."),
                Triple("com.example.other", System.currentTimeMillis(), "Not allowed."))) {
            val r = askToLink(pkg, ts).get(); idle()
            assertFalse(shadowOf(r).resultIntent.getBooleanExtra("linked", true))
            assertEquals(note, shadowOf(r).resultIntent.getStringExtra("note"))
        }
    }

    @Test fun nodeConsentForMyNode() {
        signIn()
        a.open("nodes"); until("the consent row") { shows("Jin Browser on my node") }
        click("Jin Browser on my node"); assertEquals("consent", a.route)
        click("Show my nodes")
        until("offers") { shows("North rack 1") && shows("North rack 2") }
        click("Allow on this node")
        // After one offer is accepted, just one "Allow on this node" button remains.
        until("accepted") { shows("✓ Allowed") && screen().count { it == "Allow on this node" } == 1 }
    }

    private companion object {
        /** The private half of seed identity.people[scribe].identityKey (PKCS#8, Base64). */
        const val IDENTITY_KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgGEaf5VtGXh/YlaxW4IB0TACeLBMw4EYFcIx6rm+o/WehRANCAARI4tQoB8qkE/CIx/dwxFkxke+gLEID6xOPC/7qUMtFMFMaxuV1kfT7jz+RYZF8TBZRgVRszuUhQyZMmkWvQ8vI"
    }
}
