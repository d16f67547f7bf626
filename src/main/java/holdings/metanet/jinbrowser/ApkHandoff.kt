package holdings.metanet.jinbrowser

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.DownloadListener
import java.net.URI
import java.util.Locale

/**
 * ApkHandoff — decide what happens when the web view starts a download that looks
 * like an installer. Install offers exist only for files the signed releases list
 * names; any other file from an approved address may only be opened in a real
 * browser, and anything else is refused. The decisions are pure so they can be
 * unit-tested.
 */
object ApkHandoff {

    /** Hosts an install may come from. */
    val HOSTS = setOf(
        URI("https://service.example").host.lowercase(),
    )

    /** The result of checking one download against the signed releases list. */
    sealed class Outcome {
        /** Not an installable file. */
        object NotApk : Outcome()
        /** Hostile shape, or an address this product does not carry. Say so; install nothing. */
        data class Refused(val why: String) : Outcome()
        /** An approved address, but the signed releases list does not name the file:
         *  Jin itself installs nothing, the user may open it in a browser. */
        data class OpenInBrowser(val url: String) : Outcome()
        /** Named by the signed releases list. */
        data class Install(val release: HomeReleases.Release) : Outcome()
    }

    /** https, no userinfo, 443 or no port, host in HOSTS, no trailing host dot,
     *  bounded length, no control bytes, spaces or backslashes. */
    fun approvedUrl(url: String?): Boolean {
        // Null, blank, or over 2048 characters is rejected before parsing, so URI never sees an
        // unbounded string.
        if (url.isNullOrBlank() || url.length > 2048) return false
        // Control characters, spaces and backslashes are refused outright instead of being left to
        // URI parsing.
        if (url.any { it.isISOControl() || it == ' ' || it == '\\' }) return false
        val u = try { URI(url) } catch (e: Exception) { return false }
        // Any userinfo is refused even when the host matches, so "name@host" forms never pass.
        if (u.scheme != "https" || u.userInfo != null) return false
        // -1 means no port was given; apart from that, only 443 is allowed.
        if (u.port != -1 && u.port != 443) return false
        val host = u.host ?: return false
        // the fully-qualified form with a trailing dot is not accepted
        return host.lowercase() in HOSTS && !host.endsWith(".")
    }

    /** MIME type of an Android installer. */
    const val APK_MIME = "application/vnd.android.package-archive"

    /** Whether the download is an installable file by shape — by path, by the
     *  declared MIME type, or by the Content-Disposition filename — before the
     *  releases list is consulted. */
    fun looksLikeApk(url: String?, mimetype: String?, contentDisposition: String? = null): Boolean {
        // rawPath keeps percent-encoding, so "x%2Eapk" does not count as ".apk". If the URL will
        // not parse, the path is cut at the first '?' or '#' so query text cannot add the suffix.
        val path = try { URI(url ?: "").rawPath.orEmpty() } catch (e: Exception) { (url ?: "").substringBefore('?').substringBefore('#') }
        if (path.lowercase().endsWith(".apk")) return true
        // Parameters after ';' and letter case are ignored, so
        // "Application/vnd.android.package-archive; x=1" matches.
        if (mimetype?.substringBefore(';')?.trim()?.lowercase() == APK_MIME) return true
        // Accepts filename= and filename*=UTF-8'' forms, quoted or not; a missing header gives no
        // match and so false.
        return Regex("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?", RegexOption.IGNORE_CASE)
            .find(contentDisposition.orEmpty())?.groupValues?.get(1)?.trim()?.lowercase()?.endsWith(".apk") == true
    }

    /** Gate order: installability → address shape → signed record. */
    fun decide(
        url: String?, mimetype: String?, contentDisposition: String?,
        releases: List<HomeReleases.Release>,
    ): Outcome {
        // Downloads that are not installers return here, before any address check, so they are
        // never refused.
        if (!looksLikeApk(url, mimetype, contentDisposition)) return Outcome.NotApk
        // Testing null separately lets url be treated as non-null below.
        if (url == null || !approvedUrl(url)) {
            return Outcome.Refused(REFUSED_HOST)
        }
        // releases are matched by raw path only; the host was checked above
        val path = URI(url).rawPath
        // A release must be for android, have a url exactly equal to the raw path (no host, query
        // or case folding), and carry a 64-hex-digit sha256. The first such entry wins.
        val release = releases.find {
            it.platform == "android" && it.url == path && Regex("[0-9a-f]{64}").matches(it.sha256.lowercase())
        }
        // An approved address that no release names is only ever offered to the browser, never
        // installed.
        return if (release != null) Outcome.Install(release) else Outcome.OpenInBrowser(url)
    }

    const val NOT_LISTED = "That file isn't in the court's signed list, so Jin Browser won't install it. You can open it in your browser instead."

    const val REFUSED_HOST = "That app didn't come from a Jin address, so it was not downloaded."

    /** Title for the one-time "install unknown apps" switch. */
    const val PERMISSION_TITLE = "One switch to turn on"

    fun permissionMessage(appName: String) =
        "Android needs your OK before Jin Browser can install $appName. On the next " +
        "screen, switch on \"Allow from this source\", then come back and tap Install " +
        "again. Nothing is installed until you confirm on Android's own install screen."

    /**
     * Below API 26 there is no per-app unknown-sources switch to ask for, so this is false.
     */
    fun needsPermission(ctx: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.packageManager.canRequestPackageInstalls()

    fun settingsIntent(ctx: Context) = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${ctx.packageName}"),
    )

    /** Applies an outcome to the UI. */
    fun carryOut(
        a: Activity, o: Outcome,
        snack: (String) -> Unit,
        install: (HomeReleases.Release) -> Unit,
    ) {
        when (o) {
            is Outcome.NotApk -> Unit
            is Outcome.Refused -> snack(o.why)
            is Outcome.Install -> install(o.release)
            // Say where it goes and why it is not Jin's, then offer the browser.
            is Outcome.OpenInBrowser -> AlertDialog.Builder(a)
                .setTitle("Not in the signed list").setMessage(NOT_LISTED)
                .setPositiveButton("Open in browser") { _, _ ->
                    try { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(o.url))) }
                    catch (e: Exception) { snack("No app can open that link") }
                }
                .setNegativeButton("Cancel", null).show()
        }
    }

    /** Web view download listener that routes every download through [decide]. */
    class Listener(
        private val releases: () -> List<HomeReleases.Release>,
        private val on: (Outcome) -> Unit,
    ) : DownloadListener {
        /**
         * releases() is read on every download, so the list current at that moment decides.
         */
        override fun onDownloadStart(
            url: String?, userAgent: String?, contentDisposition: String?,
            mimetype: String?, contentLength: Long,
        ) = on(decide(url, mimetype, contentDisposition, releases()))
    }
}
