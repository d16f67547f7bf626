/*
 * Serves three read paths (/choice, /packs, /designpack) and three write paths (/choice,
 * /packsadd, /designpack) to other apps. Each call first passes allowed(), then dispatches on the
 * exact URI path to ThemeStore or PackSwapManager. Reads return a one-row, one-column cursor
 * holding a JSON string, or null when refused or the path is unknown. Writes return 1 on success
 * and 0 otherwise, while insert and delete always report no effect.
 */
package holdings.metanet.jinbrowser

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import holdings.metanet.jincore.AppLinks
import holdings.metanet.jincore.DesignPackSync
import holdings.metanet.jincore.DeviceLink
import holdings.metanet.jincore.JinApp
import holdings.metanet.jincore.PackSwapManager
import holdings.metanet.jincore.ThemeChoice
import holdings.metanet.jincore.ThemeStore

import org.json.JSONArray

/**
 * Shares the theme choice, installed packs and design-pack state with same-signer Jin apps.
 * The caller is checked on every read and write.
 */
class ThemeProvider : ContentProvider() {

    /**
     * The app's own package is admitted without a signature check. Any other caller must map to a
     * known app, must not be the browser, and must share the signer. A null context or calling
     * package refuses the call.
     */
    private fun allowed(): Boolean {
        val ctx = context ?: return false
        val caller = callingPackage ?: return false
        if (caller == ctx.packageName) return true
        val app = AppLinks.byPackage(caller) ?: return false
        // The browser scope is never admitted as a foreign caller.
        if (app == JinApp.BROWSER) return false
        return DeviceLink.sameSigner(ctx, caller)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        if (!allowed()) return null
        val ctx = context ?: return null
        // The path is matched exactly, so a trailing slash or an extra segment falls to the null
        // branch.
        return when (uri.path) {
            "/choice" -> MatrixCursor(arrayOf("choice")).also {
                it.addRow(arrayOf(ThemeStore.choice(ctx).toJson()))
            }
            "/packs" -> MatrixCursor(arrayOf("packs")).also {
                // The installed pack list is returned as a single JSON array string.
                it.addRow(arrayOf(JSONArray(ThemeStore.installedPacks(ctx)).toString()))
            }
            "/designpack" -> MatrixCursor(arrayOf("designpack")).also {
                it.addRow(arrayOf(holdings.metanet.jincore.DesignPackSync.stateToJson(
                    activePack = PackSwapManager.activePack(ctx),
                    names = PackSwapManager.currentNames(ctx),
                    edition = PackSwapManager.edition(ctx),
                    ts = PackSwapManager.activeTs(ctx),
                )))
            }
            else -> null
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        if (!allowed()) return 0
        val ctx = context ?: return 0
        when (uri.path) {
            "/choice" -> {
                // A missing "choice" value returns 0 without touching the store.
                val raw = values?.getAsString("choice") ?: return 0
                // The length cap rejects oversized input before it is parsed.
                if (raw.length > 2000) return 0
                ThemeStore.set(ctx, ThemeChoice.parse(raw))
                return 1
            }
            "/packsadd" -> {
                val raw = values?.getAsString("packs") ?: return 0
                if (raw.length > 16384) return 0
                // A non-null result from addPack counts as a failure.
                return if (ThemeStore.addPack(ctx, raw) != null) 0 else 1
            }
            // Only records the applied state; nothing is installed here.
            "/designpack" -> {
                // Input that is missing or fails to parse returns 0 before any state is recorded.
                val state = holdings.metanet.jincore.DesignPackSync.stateFromJson(values?.getAsString("designpack")) ?: return 0
                PackSwapManager.noteApplied(ctx, state.activeId, state.names, state.edition, state.ts)
                return 1
            }
        }
        // Any path not handled above, including /packs, is not writable and reports 0 rows.
        return 0
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun getType(uri: Uri): String? = null
    override fun onCreate(): Boolean = true
}
