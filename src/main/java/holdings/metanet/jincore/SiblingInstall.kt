package holdings.metanet.jincore

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Installs a sibling Jin app from the court's release list. The file is downloaded into
 * cacheDir/apks/ and handed to Android only after its size, sha256, package name and signer
 * check out.
 */
object SiblingInstall {

    /** Origin that release paths (`/downloads/...`) are fetched from: the court. */
    @VisibleForTesting
    internal var origin = Api.COURT

    /** One release to install; [apkUrl] is the court's path, [pin] its sha256. */
    data class Target(
        val releaseId: String,
        val label: String,
        val versionCode: Int,
        val apkUrl: String,
        val pin: String,
        val expectedPkg: String?,
        val expectedCourtBytes: Long,
    )

    /** The two results of [runOnce] that mean the install was handed to Android. */
    object Stage {
        fun confirm(name: String) = "Confirm the $name install in Android…"
        fun updatingSilently(name: String) = "Updating $name in the background…"
    }

    /** Builds that failed their checks; the background updater skips them. */
    object Deny {
        private const val PREFS = "jin_sibling_deny"

        fun isDenied(ctx: Context, pkg: String, versionCode: Int, sha256: String): Boolean =
            prefs(ctx).contains(key(pkg, versionCode, sha256))

        internal fun add(ctx: Context, pkg: String, versionCode: Int, sha256: String, why: String) =
            prefs(ctx).edit().putString(key(pkg, versionCode, sha256), why).apply()

        /** What [runOnce] answers for a denied build, unless overridden by hand. */
        fun skipped(name: String, versionCode: Int) = "$name $versionCode failed its checks before and is skipped"

        private fun key(pkg: String, versionCode: Int, sha256: String) = "$pkg|$versionCode|${sha256.lowercase()}"
        private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Downloads, checks and hands one release to the PackageInstaller. Returns [Stage.confirm] or
     * [Stage.updatingSilently] once handed off; any other text is the reason it was not. A build
     * that fails its checks is put on the deny list and refused with a SecurityException.
     */
    fun runOnce(ctx: Context, target: Target, onStage: (String) -> Unit = {}, manualOverride: Boolean = false): String {
        val name = target.label
        val pin = target.pin.lowercase()
        if (!Regex("[0-9a-f]{64}").matches(pin)) return "$name has no valid checksum in the court's list"
        val denyKey = target.expectedPkg ?: target.releaseId
        if (!manualOverride && Deny.isDenied(ctx, denyKey, target.versionCode, pin)) {
            return Deny.skipped(name, target.versionCode)
        }

        onStage("Downloading $name…")
        val file = File(File(ctx.cacheDir, "apks").apply { mkdirs() }, "${target.releaseId}-${target.versionCode}.apk")
        try {
            download(origin + target.apkUrl, file, target.expectedCourtBytes)
        } catch (e: IOException) {
            file.delete()
            throw IOException("couldn't download $name: ${e.message}", e)
        }
        if (target.expectedCourtBytes > 0 && file.length() != target.expectedCourtBytes) {
            file.delete()
            throw IOException("couldn't download $name: got ${file.length()} bytes, the court lists ${target.expectedCourtBytes}")
        }

        onStage("Checking $name…")
        val pm = ctx.packageManager
        val sum = sha256(file)
        val info = if (sum == pin) pm.getPackageArchiveInfo(file.path, AppLinks.SIGNERS) else null
        val refusal = when {
            sum != pin -> "$name doesn't match the court's checksum"
            info == null -> "$name isn't a readable Android app"
            target.expectedPkg != null && info.packageName != target.expectedPkg ->
                "$name is ${info.packageName}, not ${target.expectedPkg}"
            !AppLinks.jinSigned(ctx, info) -> "$name isn't signed with the Jin key"
            AppLinks.versionCode(info) < target.versionCode -> "$name is older than the court's listing"
            else -> null
        }
        if (refusal != null || info == null) {
            file.delete()
            Deny.add(ctx, denyKey, target.versionCode, pin, refusal.orEmpty())
            throw SecurityException(refusal)
        }

        val pkg = info.packageName
        val installed = AppLinks.installedVersion(ctx, pkg)
        val silent = backgroundUpdateAllowed(
            installedPresent = installed >= 0,
            installerPkg = installerOfRecord(ctx, pkg),
            sdkInt = Build.VERSION.SDK_INT,
            courtVersionCode = target.versionCode,
            installedVersionCode = installed,
        )
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(pkg)
        if (silent) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        val installer = pm.packageInstaller
        val id = installer.createSession(params)
        try {
            installer.openSession(id).use { s ->
                s.openWrite("base.apk", 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                    s.fsync(out)
                }
                s.commit(statusReceiver(ctx, id).intentSender)
            }
        } catch (e: Exception) {
            installer.abandonSession(id)
            throw e
        }
        file.delete()
        return if (silent) Stage.updatingSilently(name) else Stage.confirm(name)
    }

    /** Unattended only for an update, newer than the installed one, of an app this browser installed, on API 31+. */
    fun backgroundUpdateAllowed(
        installedPresent: Boolean,
        installerPkg: String?,
        sdkInt: Int,
        courtVersionCode: Int,
        installedVersionCode: Int,
    ): Boolean = installedPresent && installerPkg == JinApp.BROWSER.pkg && sdkInt >= 31 &&
        courtVersionCode > installedVersionCode

    /** The package that installed [pkg], or null when unknown or not installed. */
    fun installerOfRecord(ctx: Context, pkg: String): String? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ctx.packageManager.getInstallSourceInfo(pkg).installingPackageName
        else @Suppress("DEPRECATION") ctx.packageManager.getInstallerPackageName(pkg)
    } catch (e: Exception) {
        null
    }

    private fun download(url: String, to: File, expected: Long) {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 30_000
        try {
            if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
            // Never more than one byte past the listed size is kept.
            val cap = if (expected > 0) expected + 1 else Long.MAX_VALUE
            c.inputStream.use { input ->
                to.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var total = 0L
                    while (total < cap) {
                        val n = input.read(buf, 0, minOf(buf.size.toLong(), cap - total).toInt())
                        if (n < 0) break
                        out.write(buf, 0, n)
                        total += n
                    }
                }
            }
        } finally {
            c.disconnect()
        }
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private const val STATUS = "holdings.metanet.jincore.SIBLING_INSTALL_STATUS"
    private var listening = false

    /** The PackageInstaller's status comes back here (mutable: Android fills in the extras). */
    private fun statusReceiver(ctx: Context, id: Int): PendingIntent {
        synchronized(this) {
            if (!listening) {
                ContextCompat.registerReceiver(
                    ctx.applicationContext, Status, IntentFilter(STATUS), ContextCompat.RECEIVER_NOT_EXPORTED,
                )
                listening = true
            }
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        return PendingIntent.getBroadcast(ctx, id, Intent(STATUS).setPackage(ctx.packageName), flags)
    }

    /** Shows Android's confirm screen when the install needs the user; logs failures. */
    private object Status : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            when (i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION ->
                    IntentCompat.getParcelableExtra(i, Intent.EXTRA_INTENT, Intent::class.java)
                        ?.let { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                PackageInstaller.STATUS_SUCCESS -> Unit
                else -> Log.w("JinUpdate", "install of ${i.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)} failed: " +
                    i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
            }
        }
    }
}
