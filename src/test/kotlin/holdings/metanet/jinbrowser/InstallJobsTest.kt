/*
 * Exercises Jin app installs and downloads in MainActivity under Robolectric: installing and
 * updating sibling releases, refusals with their reasons, the unknown-sources permission, queued
 * install and update all, browser update checks, scheduled background work, resumable file
 * downloads, and the shell's web view. InstallPhone sets up which packages the phone has and which
 * releases are served, and a test treats an app as handed to Android when a PackageInstaller
 * session exists for its package. Checks read visible text: until idles the main looper and polls
 * for about eight seconds, and snack waits for a message anywhere in the window.
 */
package holdings.metanet.jinbrowser

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import holdings.metanet.jincore.UpdateWorker
import holdings.metanet.stubs.InstallPhone
import java.io.File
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
import org.robolectric.shadows.ShadowDialog

/** Installing sibling apps, install/update all, updates, background updates, file downloads and the shell's web view, against the court stand-in. */
@RunWith(RobolectricTestRunner::class)
class InstallJobsTest {
    /**
     * Set by start(), so each test can prepare the phone before the activity reads it.
     */
    private lateinit var a: MainActivity
    private val ctx = RuntimeEnvironment.getApplication()
    private val capsa = "holdings.metanet.jincapsa"
    private val design = "holdings.metanet.jindesign"

    @Before fun setUp() {
        startStandIns(ctx)
        snackbarsWithoutSlides(RuntimeEnvironment.getApplication())
        InstallPhone.setUp(ctx, "")
    }

    private fun start() { a = Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private fun screen() = texts(a.content)
    private fun until(p: () -> Boolean) {
        // At most 400 polls of 20 ms. The failure message lists the whole window's texts.
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (p()) return; Thread.sleep(20) }
        throw AssertionError("never: ${texts(a.window.decorView)}")
    }
    /**
     * The most recently shown dialog's view tree. It fails if no dialog has been shown.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()!!.window!!.decorView
    /**
     * Texts of the dialogs still on screen, in the order they were shown.
     */
    private fun dialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }
    private fun snack(t: String) = until { t in texts(a.window.decorView) }
    /**
     * "Copy link" appears once the downloads list has loaded.
     */
    private fun downloads() { a.open("downloads"); until { "Copy link" in screen() } }
    /**
     * Package names of all installer sessions, the record of what was handed to Android.
     */
    private fun sessions() = ctx.packageManager.packageInstaller.allSessions.map { it.appPackageName }

    @Test fun installOneReleaseAndOpenAnInstalledOne() {
        // Capsa is installed at build 23, so its row offers Open, while Jin Design, which is not
        // installed, offers Install.
        InstallPhone.install(ctx, capsa, 23)
        start(); downloads()
        tap(a.content, "Install")   // Jin Design: fetched, checked, handed to Android
        snack("Confirm the Jin Design install in Android…")
        // Exactly one session, for Jin Design.
        assertEquals(listOf(design), sessions())
        tap(a.content, "Open")
        assertEquals(capsa, shadowOf(a).nextStartedActivity.component!!.packageName)
    }

    @Test fun refusedReleasesSayWhyAndInstallNothingUnlessInstalledAnyway() {
        InstallPhone.install(ctx, capsa, 21)
        // Jin Design is installed with a different signing key, so its row reports that it is not
        // Jin-signed.
        InstallPhone.install(ctx, design, 14, key = "badd00d5")
        start(); downloads()
        // The served release files sit in downloads next to the hosts file that jdk.net.hosts.file
        // names.
        val apk = File(File(System.getProperty("jdk.net.hosts.file")).parentFile, "downloads/capsa-2.3.1.apk")
        val good = apk.readBytes()
        // The last byte is raised by one, so the file no longer matches the court's checksum.
        apk.writeBytes(good.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() })   // not the file the list names
        tap(a.content, "Update")
        snack("Capsa not installed: Capsa doesn't match the court's checksum")
        tap(a.content, "Package mismatch")
        snack("The court's listing for Jin Design preview names a different package than this app expects, so it is not offered.")
        tap(a.content, "Installed (not Jin-signed)")
        snack("Jin Design is on this phone but isn't signed with the Jin key, so Jin Browser won't touch it.")
        assertTrue(sessions().isEmpty())
        apk.writeBytes(good)
        // With the good bytes back, a plain Update still skips the build that failed before. Only
        // Install anyway checks it again.
        tap(a.content, "Update")
        snack("Capsa 23 failed its checks before and is skipped")
        tap(a.window.decorView, "Install anyway")   // the skipped build, checked again by hand
        snack("Updating Capsa in the background…")
        assertEquals(listOf(capsa), sessions())
    }

    @Test fun installAsksForAndroidsSwitchFirst() {
        // Installs from unknown sources are not allowed, so Install shows the permission dialog
        // and starts no session.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
        start(); downloads()
        tap(a.content, "Install")
        assertTrue(texts(dialog()).containsAll(listOf(ApkHandoff.PERMISSION_TITLE, ApkHandoff.permissionMessage("Capsa"))))
        tap(dialog(), "Open settings")
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        assertTrue(sessions().isEmpty())
    }

    @Test fun jinAppsOpensDownloadsWhereANewerBrowserUpdates() {
        val was = InstallPhone.publish(InstallPhone.browser(ctx, "5.1.0", 50))
        try {
            // Builds MainActivity from the intent JinAppsActivity started, so it opens where that
            // launch points.
            a = Robolectric.buildActivity(MainActivity::class.java, shadowOf(Robolectric.buildActivity(JinAppsActivity::class.java).setup().get()).nextStartedActivity).setup().get()
            until { "Copy link" in screen() }
            tap(a.content, "Update Jin Browser and apps")
            assertTrue("Update Jin Browser and apps" in dialogs())
        } finally { InstallPhone.restore(was) }
    }

    @Test fun installAllConfirmsThePlanThenTheQueueStopsAtTheReleaseHost() {
        InstallPhone.install(ctx, capsa, 21)
        start(); downloads()
        assertTrue("Update all (1)" in screen())
        tap(a.content, "Install all (1)")
        assertTrue(texts(dialog()).containsAll(listOf("Install all (1)",
            InstallQueue.summary(listOf(a.knownReleases.ifEmpty { HomeReleases.parse(a.api.get("/v1/court/downloads").json) }
                .first { it.name == "Jin Design" }), InstallQueue.Mode.INSTALL))))
        tap(dialog(), "Start")
        // InstallQueueStep checks releases.example against ApkHandoff.HOSTS (service.example): the queue stops at once.
        snack("Stopped at Jin Design: That app didn't come from a Jin address, so it was not downloaded.. 0 done, 0 not started.")
        assertTrue(sessions().isEmpty())
    }

    @Test fun updatesFindANewerBrowserAndInstallItOrSayNothingIsNewer() {
        InstallPhone.install(ctx, capsa, 21)
        start(); a.open("updates"); until { "Check now" in screen() }
        // Before a newer browser is published, the check reports it up to date.
        tap(a.content, "Check now"); snack("Jin Browser is up to date")
        val row = InstallPhone.browser(ctx, "5.1.0", 50)
        InstallPhone.release(ctx, row)
        val was = InstallPhone.publish(row)
        try {
            tap(a.content, "Check now")
            until { "Update Jin Browser and apps" in dialogs() }
            // Capsa's update is listed before Jin Design's install in the dialog.
            assertTrue(dialogs().any { it.startsWith("Jin Browser 5.1.0 is available.") && "Apps to update first:\n• Capsa 2.3.1\n\nApps to install:\n• Jin Design 1.4.0" in it })
            tap(dialog(), "Start")   // Capsa's update comes first, and the release host stops the queue there
            snack("Stopped at Capsa: That app didn't come from a Jin address, so it was not downloaded.. 0 done, 1 not started.")
            InstallPhone.install(ctx, capsa, 23); InstallPhone.install(ctx, design, 14)   // nothing else pending: the browser alone
            tap(a.content, "Check now"); until { "No other apps need anything." in texts(dialog()).joinToString() }
            tap(dialog(), "Start")
            snack("Confirm the Jin Browser install in Android…")
            assertEquals(listOf(ctx.packageName), sessions())
            // The update worker ends in success and leaves exactly one notification naming the new
            // version.
            assertEquals(androidx.work.ListenableWorker.Result.success(), TestListenableWorkerBuilder.from(ctx, UpdateWorker::class.java).build().startWork().get())
            assertEquals("Jin Browser 5.1.0 is ready", shadowOf(shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()).contentTitle)
        } finally { InstallPhone.restore(was) }
    }

    @Test fun backgroundUpdatesAreScheduled() {
        SiblingUpdateTask(ctx)(); UpdateWorkerTask(ctx)()
        val wm = WorkManager.getInstance(ctx)
        // Each unique work name has at least one work entry scheduled.
        for (name in listOf("jin-sibling-update-6h", "jin-sibling-update-now", "jin-update-check")) {
            assertFalse(name, wm.getWorkInfosForUniqueWork(name).get().isEmpty())
        }
    }

    @Test fun fileFromALinkDownloadsOpensAndIsDeleted() {
        // 1 MiB (1 shl 20 bytes) of repeating byte values, served from downloads.
        val file = File(File(System.getProperty("jdk.net.hosts.file")).parentFile, "downloads/notes.bin").apply { writeBytes(ByteArray(1 shl 20) { it.toByte() }) }
        start(); downloads()
        // The ftp link is refused with a message, and only the https link starts a download.
        for (link in listOf("ftp://api.example/downloads/notes.bin", "https://api.example/downloads/notes.bin")) {
            tap(a.content, "Download from a link")
            (find(dialog()) { it is EditText } as EditText).setText(link)
            tap(dialog(), "Start download")
        }
        snack("That isn't a web link")
        // 1 MiB is shown as "1.0 MB".
        until { "Done · 1.0 MB" in screen() }
        val d = a.fileDownloads.single()
        assertTrue(d.file.readBytes().contentEquals(file.readBytes()))
        tap(a.content, "Open")
        val view = shadowOf(a).nextStartedActivity
        // The file is opened by VIEW with a content URI, not a file path.
        assertEquals(Intent.ACTION_VIEW to "content", view.action to view.data!!.scheme)
        tap(a.content, "Delete")
        // Delete removes both the file and its row.
        assertFalse(d.file.exists()); assertTrue(a.fileDownloads.isEmpty())
        file.delete()
    }

    @Test fun fileDownloadPausesResumesAndCancels() {
        // 1 MiB whose byte values repeat every 251 bytes, so a misplaced resume offset would show
        // in the final comparison.
        val file = File(File(System.getProperty("jdk.net.hosts.file")).parentFile, "downloads/big.bin").apply { writeBytes(ByteArray(1 shl 20) { (it % 251).toByte() }) }
        start(); downloads()
        // The sheet's own check: an empty link is refused before anything starts.
        tap(a.content, "Download from a link"); tap(dialog(), "Start download"); snack("Paste a link first")
        // The court holds the rest of the file after its first bytes, from the start of a download until the tap is made.
        val hold = { System.setProperty("court.hold", "/downloads/big.bin") }
        // Waits until some bytes have arrived and the button is shown, taps it, then lifts the
        // hold so the rest of the file can flow.
        fun tapWhileHeld(d: MainActivity.FileDownload, t: String) { until { d.done > 0 && t in screen() }; tap(a.content, t); System.clearProperty("court.hold") }
        try {
            hold(); a.enqueueFileDownload("https://api.example/downloads/big.bin")
            val d = a.fileDownloads.last(); tapWhileHeld(d, "Pause")
            until { d.state == "paused" && "Resume" in screen() }
            // Paused before the whole file arrived.
            assertTrue(d.done < file.length())
            hold(); tap(a.content, "Resume"); tapWhileHeld(d, "Pause")   // a resumed download shows Pause again
            until { d.state == "paused" && "Resume" in screen() }
            tap(a.content, "Resume")
            until { d.state == "done" && "Open" in screen() }
            // The resumed file matches the served one byte for byte.
            assertTrue(d.file.readBytes().contentEquals(file.readBytes()))
            hold(); a.enqueueFileDownload("https://api.example/downloads/big.bin")
            val c = a.fileDownloads.last(); tapWhileHeld(c, "Cancel")
            until { c.state == "cancelled" && !c.file.exists() }   // the part already written is deleted
        } finally { System.clearProperty("court.hold"); file.delete() }
    }

    @Test fun aRouteWithoutItsOwnScreenShowsTheShellPageAndInstallsOnlyFromTheSignedList() {
        start(); until { a.knownReleases.isNotEmpty() }
        a.open("jin-warden")
        val view = find(a.content) { it is WebView } as WebView; val web = shadowOf(view)
        assertEquals("https://app.example/jin-warden", web.lastLoadedUrl)
        // Passes a GET main-frame request to the page's WebViewClient and returns the
        // X-Jin-Offline header followed by the body.
        fun load(url: String) = web.webViewClient.shouldInterceptRequest(view, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url); override fun isForMainFrame() = true; override fun isRedirect() = false
            override fun hasGesture() = false; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
        })!!.let { it.responseHeaders["X-Jin-Offline"] + " " + it.data.readBytes().decodeToString() }
        // Online, the page comes from the network, and the header says so.
        assertTrue(load("https://app.example/jin-warden").startsWith("network <html><head><title>Jin</title></head><body><p>The shell's page for jin-warden."))
        offline {
            // Offline, a visited page comes back from the cache, and a page never visited gets the
            // not-kept note.
            assertTrue(load("https://app.example/jin-warden").startsWith("cache <html><head><title>Jin</title>"))
            assertTrue(load("https://app.example/jin-herald").contains("https://app.example/jin-herald isn't kept on this phone yet."))
        }
        // An APK from a host outside the signed list is refused and starts no session.
        web.downloadListener.onDownloadStart("https://evil.example/downloads/jin-design-1.4.0.apk", "", null, ApkHandoff.APK_MIME, 0)
        snack(ApkHandoff.REFUSED_HOST)
        web.downloadListener.onDownloadStart("https://service.example/downloads/jin-design-1.4.0.apk", "", null, ApkHandoff.APK_MIME, 0)
        snack("Confirm the Jin Design install in Android…")
        // From a listed host, the same file name is handed to Android as Jin Design.
        assertEquals(listOf(design), sessions())
    }
}
