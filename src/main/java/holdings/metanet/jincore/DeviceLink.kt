package holdings.metanet.jincore

import android.content.Context
import android.content.pm.PackageManager
import kotlin.math.abs
import org.json.JSONObject

/** Linking a sibling Jin app's key to the account signed in on this phone: who may ask, the text
 *  this phone's device key signs, and how the court's answer reads. */
object DeviceLink {
    enum class Outcome { LINKED, REFUSED, OFFLINE }

    private const val FRESH_MS = 5 * 60_000L

    /** The Jin app's name, or null for any other package. */
    fun callerName(pkg: String?): String? = pkg?.let { AppLinks.byPackage(it) }?.label

    /** True when pkg is installed and signed with this app's key. */
    fun sameSigner(ctx: Context, pkg: String): Boolean =
        ctx.packageManager.checkSignatures(ctx.packageName, pkg) == PackageManager.SIGNATURE_MATCH

    /** A link request is good for five minutes either side of now. */
    fun isFresh(ts: Long): Boolean = ts > 0 && abs(System.currentTimeMillis() - ts) <= FRESH_MS

    fun appId(pkg: String): String? = AppLinks.byPackage(pkg)?.releaseId

    fun approveText(approverFp: String, requestingFp: String, ts: Long, appId: String? = null): String =
        listOfNotNull("jin-device-link v1", "approver:$approverFp", "device:$requestingFp", appId?.let { "app:$it" }, "ts:$ts")
            .joinToString("\n")

    fun body(approverPub: String, ts: Long, sig: String, linkPub: String, linkTs: Long, linkSig: String, appId: String?): JSONObject =
        JSONObject().put("devicePub", approverPub).put("ts", ts).put("sig", sig)
            .put("linkPub", linkPub).put("linkTs", linkTs).put("linkSig", linkSig).putOpt("appId", appId)

    fun outcome(r: DeviceSignin.CourtReply): Outcome = when (r) {
        is DeviceSignin.CourtReply.Answered -> if (r.code == 200 && r.body.optBoolean("ok", true)) Outcome.LINKED else Outcome.REFUSED
        is DeviceSignin.CourtReply.Silent -> Outcome.OFFLINE
    }

    fun spoken(o: Outcome): String = when (o) {
        Outcome.LINKED -> "Linked to your Jin account."
        Outcome.REFUSED -> "The court refused the link."
        Outcome.OFFLINE -> "The court didn't answer. Try again."
    }
}
