package holdings.metanet.jincore

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

/**
 * The other Jin apps on this phone: whether they are installed, at which version, whether they
 * carry the Jin signing key (the same certificate as this app), and opening them.
 */
object AppLinks {

    /** A package's installed state; [ABSENT] when it is not installed. */
    data class PkgState(val present: Boolean, val jinSigned: Boolean, val versionName: String) {
        companion object { val ABSENT = PkgState(false, false, "") }
    }

    fun byReleaseId(id: String): JinApp? = JinApp.entries.firstOrNull { it.releaseId == id }

    fun byPackage(pkg: String): JinApp? = JinApp.entries.firstOrNull { it.pkg == pkg }

    /** Starts the app; false when it is missing, not Jin-signed or has no launcher entry. */
    fun open(ctx: Context, app: JinApp): Boolean {
        if (installedVersion(ctx, app) < 0) return false
        val intent = ctx.packageManager.getLaunchIntentForPackage(app.pkg) ?: return false
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try { ctx.startActivity(intent); true } catch (e: ActivityNotFoundException) { false }
    }

    /** Installed at all, whatever the signer. */
    fun isPresent(ctx: Context, app: JinApp): Boolean = info(ctx, app.pkg) != null

    /** The installed versionCode when the app is installed and Jin-signed, else -1. */
    fun installedVersion(ctx: Context, app: JinApp): Int = installedVersion(ctx, app.pkg)

    internal fun installedVersion(ctx: Context, pkg: String): Int =
        info(ctx, pkg)?.takeIf { jinSigned(ctx, it) }?.let(::versionCode) ?: -1

    fun pkgState(ctx: Context, pkg: String): PkgState {
        val i = info(ctx, pkg) ?: return PkgState.ABSENT
        return PkgState(true, jinSigned(ctx, i), i.versionName ?: "")
    }

    /** PackageManager flag that fills in the signing certificates. */
    @Suppress("DEPRECATION")
    internal val SIGNERS =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES

    internal fun info(ctx: Context, pkg: String): PackageInfo? =
        try { ctx.packageManager.getPackageInfo(pkg, SIGNERS) } catch (e: PackageManager.NameNotFoundException) { null }

    @Suppress("DEPRECATION")
    internal fun versionCode(i: PackageInfo): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) i.longVersionCode.toInt() else i.versionCode

    /** True when [i] is signed by exactly this app's certificates. An unsigned package never is. */
    internal fun jinSigned(ctx: Context, i: PackageInfo): Boolean {
        val mine = info(ctx, ctx.packageName)?.let(::signers).orEmpty()
        return mine.isNotEmpty() && signers(i) == mine
    }

    @Suppress("DEPRECATION")
    private fun signers(i: PackageInfo): Set<String> =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) i.signingInfo?.apkContentsSigners else i.signatures).orEmpty()
            .map { s -> Signed.hex(s.toByteArray()) }
            .toSet()
}
