// Stands in for another Jin app (Capsa, Jin Design, ...) installed on the phone: a package in Robolectric's
// package manager, signed with the browser's own certificate, with a launcher activity.
package holdings.metanet.stubs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.Shadows.shadowOf

object SiblingApps {
    private fun jinSigned() = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("4a494e"))) }

    /** Installs [pkg] as a Jin-signed app with the launcher activity `<pkg>.Main`. */
    fun install(ctx: Context, pkg: String) {
        val pm = shadowOf(ctx.packageManager)
        pm.getInternalMutablePackageInfo(ctx.packageName).signingInfo = jinSigned()
        pm.installPackage(PackageInfo().apply { packageName = pkg; versionName = "1.0"; longVersionCode = 1; signingInfo = jinSigned() })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
}
