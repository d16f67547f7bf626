package holdings.metanet.jinbrowser

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import holdings.metanet.jincore.UpdateWorker
import holdings.metanet.stubs.InstallPhone
import java.io.File
import org.json.JSONObject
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

/** Issue 6: installing sibling apps, install/update all, updates, background updates, file downloads, against the court stand-in. */
@RunWith(RobolectricTestRunner::class)
class InstallJobsTest {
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
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (p()) return; Thread.sleep(20) }
        throw AssertionError("never: ${texts(a.window.decorView)}")
    }
    private fun dialog() = ShadowDialog.getLatestDialog()!!.window!!.decorView
    private fun dialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }
    private fun snack(t: String) = until { t in texts(a.window.decorView) }
    private fun downloads() { a.open("downloads"); until { "Copy link" in screen() } }
    private fun sessions() = ctx.packageManager.packageInstaller.allSessions.map { it.appPackageName }

    @Test fun installOneReleaseAndOpenAnInstalledOne() {
        InstallPhone.install(ctx, capsa, 23)
        start(); downloads()
        tap(a.content, "Install")   // Jin Design: fetched, checked, handed to Android
        snack("Confirm the Jin Design install in Android…")
        assertEquals(listOf(design), sessions())
        tap(a.content, "Open")
        assertEquals(capsa, shadowOf(a).nextStartedActivity.component!!.packageName)
    }

    @Test fun refusedReleasesSayWhyAndInstallNothing() {
        InstallPhone.install(ctx, capsa, 21)
        InstallPhone.install(ctx, design, 14, key = "badd00d5")
        start(); downloads()
        File(File(System.getProperty("jdk.net.hosts.file")).parentFile, "downloads/capsa-2.3.1.apk").apply {
            writeBytes(readBytes().also { it[it.size - 1] = (it.last() + 1).toByte() })   // not the file the list names
        }
        tap(a.content, "Update")
        snack("Capsa not installed: Capsa doesn't match the court's checksum")
        tap(a.content, "Package mismatch")
        snack("The court's listing for Jin Design preview names a different package than this app expects, so it is not offered.")
        tap(a.content, "Installed (not Jin-signed)")
        snack("Jin Design is on this phone but isn't signed with the Jin key, so Jin Browser won't touch it.")
        assertTrue(sessions().isEmpty())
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
        tap(a.content, "Check now"); snack("Jin Browser is up to date")
        val row = JSONObject().put("id", "jin-browser-android").put("name", "Jin Browser").put("platform", "android").put("version", "5.1.0")
            .put("versionCode", 50).put("pkg", ctx.packageName).put("url", "/downloads/jin-browser-5.1.0.apk")
        InstallPhone.release(ctx, row)
        val was = InstallPhone.publish(row)
        try {
            tap(a.content, "Check now")
            until { "Update Jin Browser and apps" in dialogs() }
            assertTrue(dialogs().any { it.startsWith("Jin Browser 5.1.0 is available.") && "Apps to update first:\n• Capsa 2.3.1\n\nApps to install:\n• Jin Design 1.4.0" in it })
            tap(dialog(), "Start")   // Capsa's update comes first, and the release host stops the queue there
            snack("Stopped at Capsa: That app didn't come from a Jin address, so it was not downloaded.. 0 done, 1 not started.")
            InstallPhone.install(ctx, capsa, 23); InstallPhone.install(ctx, design, 14)   // nothing else pending: the browser alone
            tap(a.content, "Check now"); until { "No other apps need anything." in texts(dialog()).joinToString() }
            tap(dialog(), "Start")
            snack("Confirm the Jin Browser install in Android…")
            assertEquals(listOf(ctx.packageName), sessions())
            assertEquals(androidx.work.ListenableWorker.Result.success(), TestListenableWorkerBuilder.from(ctx, UpdateWorker::class.java).build().startWork().get())
            assertEquals("Jin Browser 5.1.0 is ready", shadowOf(shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()).contentTitle)
        } finally { InstallPhone.restore(was) }
    }

    @Test fun backgroundUpdatesAreScheduled() {
        SiblingUpdateTask(ctx)(); UpdateWorkerTask(ctx)()
        val wm = WorkManager.getInstance(ctx)
        for (name in listOf("jin-sibling-update-6h", "jin-sibling-update-now", "jin-update-check")) {
            assertFalse(name, wm.getWorkInfosForUniqueWork(name).get().isEmpty())
        }
    }

    @Test fun fileFromALinkDownloadsOpensAndIsDeleted() {
        val file = File(File(System.getProperty("jdk.net.hosts.file")).parentFile, "downloads/notes.bin").apply { writeBytes(ByteArray(1 shl 20) { it.toByte() }) }
        start(); downloads()
        for (link in listOf("ftp://api.example/downloads/notes.bin", "https://api.example/downloads/notes.bin")) {
            tap(a.content, "Download from a link")
            (find(dialog()) { it is EditText } as EditText).setText(link)
            tap(dialog(), "Start download")
        }
        snack("That isn't a web link")
        until { "Done · 1.0 MB" in screen() }
        val d = a.fileDownloads.single()
        assertTrue(d.file.readBytes().contentEquals(file.readBytes()))
        tap(a.content, "Open")
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "content", view.action to view.data!!.scheme)
        tap(a.content, "Delete")
        assertFalse(d.file.exists()); assertTrue(a.fileDownloads.isEmpty())
        file.delete()
    }

    @Test fun fileDownloadPausesResumesAndCancels() {
        val file = File(File(System.getProperty("jdk.net.hosts.file")).parentFile, "downloads/big.bin").apply { writeBytes(ByteArray(48 shl 20) { (it % 251).toByte() }) }
        start(); downloads()
        // The sheet's own check: an empty link is refused before anything starts.
        tap(a.content, "Download from a link"); tap(dialog(), "Start download"); snack("Paste a link first")
        fun running(): MainActivity.FileDownload {
            val d = a.fileDownloads.last()
            while (d.done == 0L && d.state != "done") Thread.sleep(1)
            a.rerender(); return d
        }
        a.enqueueFileDownload("https://api.example/downloads/big.bin")
        val d = running(); tap(a.content, "Pause")
        until { d.state == "paused" }
        assertTrue(d.done < file.length())
        a.rerender(); tap(a.content, "Resume")
        until { d.state == "done" && "Open" in screen() }
        assertTrue(d.file.readBytes().contentEquals(file.readBytes()))
        a.enqueueFileDownload("https://api.example/downloads/big.bin")
        val c = running(); tap(a.content, "Cancel")
        until { c.state == "cancelled" && !c.file.exists() }   // the part already written is deleted
        file.delete()
    }

    @Test fun webViewApkDownloadIsInstalledOnlyFromTheSignedList() {
        start(); until { a.knownReleases.isNotEmpty() }
        a.apkDownloads.onDownloadStart("https://evil.example/downloads/jin-design-1.4.0.apk", "", null, ApkHandoff.APK_MIME, 0)
        snack(ApkHandoff.REFUSED_HOST)
        a.apkDownloads.onDownloadStart("https://service.example/downloads/jin-design-1.4.0.apk", "", null, ApkHandoff.APK_MIME, 0)
        snack("Confirm the Jin Design install in Android…")
        assertEquals(listOf(design), sessions())
    }
}
