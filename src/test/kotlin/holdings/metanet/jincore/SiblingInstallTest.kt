/*
 * Drives SiblingInstall.runOnce end to end: a loopback server serves a few fake bytes as the
 * release, SiblingInstall.origin points at it, and the shadow PackageManager reports what the
 * downloaded archive contains. The app's own signing info is set to "c0ffee", so an archive
 * reported with that key counts as the same signer. The tests cover these cases: a release that
 * passes every check reaches a PackageInstaller session; a checksum mismatch is refused and
 * remembered by Deny; a wrong package or signer is refused even with a manual override; a size
 * mismatch fails as an IOException. They also cover how AppLinks treats a sibling signed with
 * another key, and the rule for unattended updates.
 */
package holdings.metanet.jincore

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.security.MessageDigest

/**
 * The release file is served on loopback; the shadow PackageManager answers getPackageArchiveInfo
 * for its path in cacheDir/apks/ (Robolectric only parses a real, signed APK when no answer is set).
 */
@RunWith(RobolectricTestRunner::class)
class SiblingInstallTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val apk = "not really an apk".toByteArray()
    /**
     * The lowercase hex SHA-256 of the served bytes, which is the pin a correct Target carries.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val capsa = JinApp.CAPSA.pkg

    /**
     * Android's Signature(String) takes the signature bytes as a hex string, so equal strings mean
     * equal signers in every comparison here.
     */
    private fun signed(key: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(key))) }

    /**
     * The file path in archive() repeats this target's id and version (jin-capsa-android, 3).
     * Changing either here means changing that path too, or the shadow finds no archive info.
     */
    private fun target(pin: String = sha, bytes: Long = apk.size.toLong()) =
        SiblingInstall.Target("jin-capsa-android", "Capsa", 3, "/downloads/capsa.apk", pin, capsa, bytes)

    /** What getPackageArchiveInfo reports for the downloaded file. */
    private fun archive(pkg: String, key: String = "c0ffee") = shadowOf(ctx.packageManager).setPackageArchiveInfo(
        File(File(ctx.cacheDir, "apks"), "jin-capsa-android-3.apk").path,
        PackageInfo().apply { packageName = pkg; longVersionCode = 3; signingInfo = signed(key) },
    )

    private fun sessions() = ctx.packageManager.packageInstaller.allSessions

    @Before
    fun serve() {
        server.createContext("/downloads/capsa.apk") { x ->
            x.sendResponseHeaders(200, apk.size.toLong()); x.responseBody.use { it.write(apk) }
        }
        server.start()
        SiblingInstall.origin = "http://127.0.0.1:${server.address.port}"
        // Gives the app itself signing info, so the signer check has a key to compare the
        // archive's against.
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).signingInfo = signed("c0ffee")
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun checkedReleaseReachesThePackageInstaller() {
        archive(capsa)
        val stages = mutableListOf<String>()
        // On success runOnce returns the confirm stage, after reporting download and check
        // progress through the callback, in that order.
        assertEquals(SiblingInstall.Stage.confirm("Capsa"), SiblingInstall.runOnce(ctx, target(), { stages += it }))
        assertEquals(capsa, sessions().single().appPackageName)
        assertEquals(listOf("Downloading Capsa…", "Checking Capsa…"), stages)
    }

    @Test
    fun wrongChecksumIsRefusedAndDeniedAfterwards() {
        archive(capsa)
        // Sixty-four zeros is well-formed hex of SHA-256 length that cannot equal the served
        // file's digest.
        val other = "0".repeat(64)
        assertThrows(SecurityException::class.java) { SiblingInstall.runOnce(ctx, target(pin = other)) }
        assertTrue(sessions().isEmpty())
        assertTrue(SiblingInstall.Deny.isDenied(ctx, capsa, 3, other))
        // The denied build is not fetched again unless the user overrides.
        assertNotEquals(SiblingInstall.Stage.confirm("Capsa"), SiblingInstall.runOnce(ctx, target(pin = other)))
        assertTrue(sessions().isEmpty())
    }

    @Test
    fun wrongPackageOrSignerIsRefused() {
        archive("holdings.metanet.other")
        val e = assertThrows(SecurityException::class.java) { SiblingInstall.runOnce(ctx, target()) }
        assertTrue(e.message!!.contains("holdings.metanet.other"))
        archive(capsa, key = "badd00d5")
        // The signer check still throws with manualOverride = true, so an override does not get
        // past a key mismatch.
        assertThrows(SecurityException::class.java) { SiblingInstall.runOnce(ctx, target(), manualOverride = true) }
        assertTrue(sessions().isEmpty())
    }

    @Test
    fun sizeOtherThanListedFailsTheDownload() {
        archive(capsa)
        // The served file is 17 bytes and the target lists 5. The mismatch throws IOException and,
        // unlike a checksum mismatch, is not recorded as a denial.
        assertThrows(IOException::class.java) { SiblingInstall.runOnce(ctx, target(bytes = 5)) }
        assertTrue(sessions().isEmpty())
        assertFalse(SiblingInstall.Deny.isDenied(ctx, capsa, 3, sha))
    }

    @Test
    fun siblingUnderAnotherKeyIsPresentButNotInstalled() {
        shadowOf(ctx.packageManager).installPackage(
            PackageInfo().apply { packageName = capsa; versionName = "1.2"; longVersionCode = 7; signingInfo = signed("badd00d5") },
        )
        assertTrue(AppLinks.isPresent(ctx, JinApp.CAPSA))
        // A longVersionCode of 7 is reported as -1 because the signer differs, and open returns
        // false, while isPresent still sees the package.
        assertEquals(-1, AppLinks.installedVersion(ctx, JinApp.CAPSA))
        assertEquals(AppLinks.PkgState(present = true, jinSigned = false, versionName = "1.2"), AppLinks.pkgState(ctx, capsa))
        assertFalse(AppLinks.open(ctx, JinApp.CAPSA))
    }

    @Test
    fun onlyUpdatesOfAppsTheBrowserInstalledRunUnattended() {
        // The defaults pass: the browser is the installer, SDK 34, and the court offers version 4
        // over installed 3. Each later assertion changes one argument: another installer, SDK 30,
        // a court version equal to the installed one, or nothing installed (have = -1 also makes
        // installedPresent false).
        fun allowed(installer: String?, sdk: Int = 34, court: Int = 4, have: Int = 3) = SiblingInstall.backgroundUpdateAllowed(
            installedPresent = have >= 0, installerPkg = installer, sdkInt = sdk, courtVersionCode = court, installedVersionCode = have,
        )
        assertTrue(allowed(JinApp.BROWSER.pkg))
        assertFalse(allowed("com.android.vending"))
        assertFalse(allowed(JinApp.BROWSER.pkg, sdk = 30))
        assertFalse(allowed(JinApp.BROWSER.pkg, court = 3))
        assertFalse(allowed(JinApp.BROWSER.pkg, have = -1))
    }
}
