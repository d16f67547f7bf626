package holdings.metanet.jinbrowser

import holdings.metanet.jincore.AppLinks
import holdings.metanet.jincore.JinApp
import org.json.JSONObject

/**
 * The current-release ("home") screen. Parses the release manifest and decides what each row
 * points at + what action it offers. All decision logic is pure and injectable; the only
 * Android dependency is JSONObject.
 *
 * The manifest carries `id` (app identity) and `name` (the human label), lists both Android
 * and other-platform rows, and rows MAY carry `pkg` = the installed package id. `pkg` is
 * cross-checked against the id→app map in [AppLinks].
 *
 * Every row whose `available` is false, whose `status` is "not-yet-available", or whose id is
 * in [RETIRED_SHELL_IDS] is parsed into an UNAVAILABLE [Release] (no url, no size): Home shows
 * "Not yet available" with the reason and no download/install action.
 */
object HomeReleases {

    /** Shells with no real app behind them — their manifest rows are never actionable. */
    val RETIRED_SHELL_IDS = setOf(
        "forestry-learning", "forestry-production",
        "logging-learning", "logging-production",
        "mill-learning", "mill-production",
    )

    /** The browser's own release id. */
    const val BROWSER_ID = "jin-browser-android"

    /** Application id of the browser itself (like [BROWSER_ID], never taken from the manifest). */
    const val BROWSER_PKG = "holdings.metanet.jinbrowser"

    /** The generic message for a row with no downloadable artifact. */
    const val ROLLING_OUT = "Native app rolling out"

    /** Is this row unshippable right now? (flagged OR retired) */
    fun unavailable(r: Release): Boolean = !r.available || r.id in RETIRED_SHELL_IDS

    /** Label text for an unavailable row: the manifest's reason, else the generic. */
    fun unavailableNote(r: Release): String = r.reason.ifBlank { ROLLING_OUT }

    /** Best-effort numeric parse for version comparison: non-numeric suffixes are ignored. */
    private fun versionParts(s: String): List<Int> =
        s.trim()
            .split('.', '-', '+')
            .map { part -> part.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }

    /** True only when [listed] is newer than [installed]. Unknown installed versions stay actionable. */
    fun versionNewer(listed: String, installed: String): Boolean {
        // Padding and suffixes give these results: "1.10" vs "1.9" gives [1,10] vs [1,9], so
        // newer. "2.0" vs "2" pads to equal, so not newer. "1.2-beta" reads as [1,2,0]. A listed
        // "-" reads as [0,0] and is never newer than a non-blank installed version.
        if (installed.isBlank()) return true
        val a = versionParts(listed)
        val b = versionParts(installed)
        val width = maxOf(a.size, b.size)
        for (index in 0 until width) {
            val left = a.getOrElse(index) { 0 }
            val right = b.getOrElse(index) { 0 }
            // The first differing part decides, so "1.10" beats "1.9" numerically.
            if (left != right) return left > right
        }
        return false
    }

    /**
     * Defense in depth: a manifest `url` must look like an INTERNAL artifact path under
     * /downloads/; anything else (a scheme, traversal, backslash, or control char) is rejected
     * and an otherwise available row is dropped rather than carrying a useless or dangerous target.
     */
    fun safeUrl(u: String): Boolean =
        u.startsWith("/downloads/") && ".." !in u && "://" !in u &&
            '\\' !in u && u.none { it.isISOControl() }

    /**
     * Parse the releases.json payload. Rows with a blank name are skipped. An unavailable row
     * keeps only id/name/platform/version/reason (no url, zero size); an available row whose
     * url fails [safeUrl] is dropped. Android rows are listed first.
     */
    fun parse(manifest: JSONObject?): List<Release> {
        // A null manifest or a missing "items" array yields an empty list.
        val items = manifest?.optJSONArray("items") ?: return emptyList()
        val out = mutableListOf<Release>()
        for (i in 0 until items.length()) {
            // Entries that are not JSON objects are skipped.
            val r = items.optJSONObject(i) ?: continue
            val id = r.optString("id")
            val name = r.optString("name").trim()
            val rawUrl = r.optString("url")
            val platform = r.optString("platform")
            // A retired shell always renders the rolling-out state, even if the manifest
            // claims it is available with an artifact.
            val unavailable = !r.optBoolean("available", true) ||
                r.optString("status") == "not-yet-available" || id in RETIRED_SHELL_IDS
            // A blank name skips the row even when it is unavailable, so it is never shown.
            if (name.isEmpty()) continue
            if (unavailable) {
                out += Release(
                    id = id, name = name, platform = platform,
                    version = r.optString("version", "").ifEmpty { "-" },
                    versionCode = 0, url = "", sha256 = "", pkg = "",
                    available = false,
                    reason = r.optString("reason").trim(),
                    bytes = 0L,
                )
                continue
            }
            // An available row with an unusable url is dropped entirely, not downgraded to
            // unavailable. A blank url fails safeUrl because it lacks the /downloads/ prefix.
            if (!safeUrl(rawUrl)) continue
            // Negative byte counts clamp to 0. A missing versionCode becomes 0, which never
            // exceeds a non-negative installed code.
            out += Release(
                id = id, name = name, platform = platform,
                version = r.optString("version", "").ifEmpty { "-" },
                versionCode = r.optInt("versionCode", 0),
                url = rawUrl,
                sha256 = r.optString("sha256"),
                pkg = r.optString("pkg").trim(),
                bytes = r.optLong("bytes", 0L).coerceAtLeast(0L),
            )
        }
        // Headline the Android rows; other platforms are listed but secondary.
        return out.sortedByDescending { it.platform == "android" }
    }

    /** What to do with one manifest row. Pure — driven by the installed versionCode + installer state. */
    enum class Action { NOT_AVAILABLE, UP_TO_DATE, UPDATE_HERE, SEND_TO_PC, INSTALL_HERE, OPEN_APP, UPDATE_APP, NOT_JIN_SIGNED, PKG_MISMATCH }

    /**
     * Result of resolving a manifest row to an expected app identity. The manifest's `id`
     * is the canonical key; a carried `pkg` is used for cross-checking. If the id resolves and
     * the pkg resolves to a different app (or none), REFUSE. If the id does not resolve, there
     * is no expected identity.
     */
    sealed class Resolved {
        data class App(val app: JinApp) : Resolved()
        /** The id resolves but the pkg disagrees → cross-check refuses. */
        object Mismatch : Resolved()
        /** The id does not resolve to an app (shell row) → no expected identity. */
        object Unknown : Resolved()
    }

    /** Resolve a manifest row to its expected app identity (see [Resolved]). */
    fun resolve(r: Release): Resolved {
        val byId = AppLinks.byReleaseId(r.id)
        if (r.pkg.isEmpty()) {
            return if (byId != null) Resolved.App(byId) else Resolved.Unknown
        }
        val byPkg = AppLinks.byPackage(r.pkg)
        return when {
            // A pkg that resolves to no app leaves byPkg null, which differs from a resolved byId,
            // so the row is refused as Mismatch. When the id does not resolve, any pkg gives
            // Unknown.
            byId != null && byPkg != byId -> Resolved.Mismatch
            byId != null -> Resolved.App(byId)
            else -> Resolved.Unknown
        }
    }

    /**
     * The package name a row expects its installer to be: the resolved app's package, else the
     * row's own non-empty `pkg`. Unavailable rows → null.
     */
    fun expectedPkg(r: Release): String? {
        if (unavailable(r)) return null
        // On Mismatch or Unknown, this returns the row's own pkg when it is non-empty.
        return (resolve(r) as? Resolved.App)?.app?.pkg ?: r.pkg.takeIf(String::isNotEmpty)
    }

    /**
     * Pure decision for one row given the currently-installed browser versionCode, with
     * unknown-package rows treated as absent.
     */
    fun actionFor(
        r: Release,
        installedCode: Int,
        presentOf: (JinApp) -> Boolean = { false },
        installedOf: (JinApp) -> Int = { -1 },
    ): Action = action(r, installedCode, presentOf, installedOf) { AppLinks.PkgState.ABSENT }

    /**
     * [actionFor] plus the installed state of packages that do not resolve to a known app,
     * looked up through [shellOf].
     */
    fun action(
        r: Release,
        installedCode: Int,
        presentOf: (JinApp) -> Boolean,
        installedOf: (JinApp) -> Int,
        shellOf: (String) -> AppLinks.PkgState,
    ): Action = when {
        // The unavailable check comes first, so an unavailable browser row shows NOT_AVAILABLE
        // rather than an update.
        unavailable(r) -> Action.NOT_AVAILABLE
        r.id == BROWSER_ID -> when {
            // A manifest row can never redirect the updater to another package.
            r.pkg.isNotEmpty() && r.pkg != BROWSER_PKG -> Action.PKG_MISMATCH
            // A missing versionCode parses as 0, so such a browser row reads Up to date for any
            // installed code of 0 or more.
            r.versionCode > installedCode -> Action.UPDATE_HERE
            else -> Action.UP_TO_DATE
        }
        // The pkg cross-check applies only to android rows. A non-android row with a mismatching
        // pkg still falls through to Send to my PC.
        r.platform == "android" && resolve(r) is Resolved.Mismatch -> Action.PKG_MISMATCH
        r.platform == "android" && resolve(r) is Resolved.App -> {
            val app = (resolve(r) as Resolved.App).app
            val installed = installedOf(app)
            when {
                // installedOf returns -1 by default, which means no Jin-signed install, so the row
                // only offers an install unless the package is present.
                installed < 0 -> when {
                    // The package is present but not installed under the Jin signer
                    // (installedOf < 0 but presentOf -> true): surface that instead of offering
                    // an install that would fail.
                    presentOf(app) -> Action.NOT_JIN_SIGNED
                    else -> Action.INSTALL_HERE
                }
                r.versionCode > installed -> Action.UPDATE_APP
                else -> Action.OPEN_APP
            }
        }
        // Only Unknown rows get here, since Mismatch and App were handled above. Under actionFor,
        // shellOf always reports ABSENT, so these rows show Install.
        r.platform == "android" && r.pkg.isNotEmpty() -> shellOf(r.pkg).let { state -> when {
            // The checks run in order: present, then Jin-signed, then version name. A blank
            // installed versionName counts as older, so a present Jin-signed package with no
            // version name shows Update.
            !state.present -> Action.INSTALL_HERE
            !state.jinSigned -> Action.NOT_JIN_SIGNED
            // Update status keys on the listed version name.
            versionNewer(r.version, state.versionName) -> Action.UPDATE_APP
            else -> Action.OPEN_APP
        } }
        // Remaining android rows offer an install; other platforms are sent to the PC.
        r.platform == "android" -> Action.INSTALL_HERE
        else -> Action.SEND_TO_PC
    }

    /** The button label for an action. */
    fun label(a: Action): String = when (a) {
        // This when is exhaustive, so a new Action does not compile until it has a label here.
        Action.NOT_AVAILABLE -> "Not yet available"
        Action.UP_TO_DATE -> "Up to date"
        Action.UPDATE_HERE -> "Update now"
        Action.INSTALL_HERE -> "Install"
        Action.OPEN_APP -> "Open"
        Action.UPDATE_APP -> "Update"
        Action.SEND_TO_PC -> "Send to my PC"
        Action.NOT_JIN_SIGNED -> "Installed (not Jin-signed)"
        Action.PKG_MISMATCH -> "Package mismatch"
    }

    // ---- Next-step guidance ----

    enum class Next { UPDATE, SIGN_IN, OPEN_CAPSA }

    /** What to do next, given the releases on offer, our versionCode, and signed-in state. */
    fun nextStep(releases: List<Release>, installedCode: Int, signedIn: Boolean): Next {
        // Unavailable rows carry versionCode 0, so they never prompt an update unless
        // installedCode is negative. An update outranks signing in.
        val browser = releases.any { it.id == BROWSER_ID && it.versionCode > installedCode }
        return when {
            browser -> Next.UPDATE
            !signedIn -> Next.SIGN_IN
            else -> Next.OPEN_CAPSA
        }
    }

    /**
     * One release row. A non-actionable row (available=false, a retired shell) has only
     * id/name/platform/version/reason — url "", sha256 "", pkg "", bytes 0.
     */
    data class Release(
        val id: String,
        val name: String,
        val platform: String,
        val version: String,
        val versionCode: Int,
        /** Fetch path, under /downloads/ for actionable rows. */
        val url: String,
        val sha256: String = "",
        /** Installed package id, when the manifest carries `pkg`. */
        val pkg: String = "",
        /** The manifest's availability verdict. */
        val available: Boolean = true,
        /** Display reason for unavailable rows; [ROLLING_OUT] whenever blank. */
        val reason: String = "",
        /** Artifact size; 0 for non-actionable rows. */
        val bytes: Long = 0L,
    )
}
