// Stands in for the court's install paths (see Desks.kt) and for the phone's side of an install: the release files
// the court serves from stubs/downloads/ (made here at run time, never committed), what Android's package parser
// reads from each (the shadow PackageManager's archive info), this app's signing key, and the sibling apps already
// on the phone (installed in Robolectric's package manager, as if Jin Browser had installed them).
package holdings.metanet.stubs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object InstallDesk : Desk {
    /** POST /stub/releases {items}: the court publishes another release list; the reply holds the one it replaced. */
    override fun answer(court: CourtState, m: String, p: String, q: Map<String, String>, b: JSONObject?): JSONObject? {
        if ("$m $p" != "POST /stub/releases") return null
        val old = court.seed.optJSONArray("releases")
        court.seed.put("releases", b!!.getJSONArray("items"))
        return JSONObject().put("items", old)
    }
}

object InstallPhone {
    /** The Jin signing certificate: this app's, and every genuine release's. */
    const val KEY = "4a494e"
    private val dir get() = File(stubsDir, "downloads")

    /**
     * The phone of a run: signed with [KEY], allowed to install apps, every android release of the court's list
     * made, and [installed] ("pkg:versionCode[:key]", comma-separated) on it. -Djin.browser=version:code publishes
     * a newer Jin Browser first.
     */
    fun setUp(ctx: Context, installed: String = System.getProperty("jin.installed").orEmpty()) {
        val pm = shadowOf(ctx.packageManager)
        pm.getInternalMutablePackageInfo(ctx.packageName).signingInfo = signed(KEY)
        pm.setCanRequestPackageInstalls(true)
        System.getProperty("jin.browser")?.split(':')?.let { (v, code) -> publish(browser(ctx, v, code.toInt())) }
        releases().forEach { release(ctx, it) }
        installed.split(',').filter { it.isNotBlank() }.forEach { s ->
            val f = s.split(':')
            install(ctx, f[0], f[1].toInt(), f.getOrElse(2) { KEY })
        }
    }

    /** A Jin Browser release row for the court's list: version [v], versionCode [code]. */
    fun browser(ctx: Context, v: String, code: Int): JSONObject = JSONObject().put("id", "jin-browser-android").put("name", "Jin Browser")
        .put("platform", "android").put("version", v).put("versionCode", code).put("pkg", ctx.packageName)
        .put("url", "/downloads/jin-browser-$v.apk").put("summary", "This browser.").put("signedBy", "Jin release key")

    /** The court's list now: GET /v1/court/downloads. */
    fun releases(): List<JSONObject> = call("GET", "/v1/court/downloads", null).getJSONArray("items")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** Puts [row] in the court's list in place of the row with its id and package; returns the list it replaced. */
    fun publish(row: JSONObject): JSONArray {
        val rows = releases().filterNot { it.optString("id") == row.optString("id") && it.optString("pkg") == row.optString("pkg") }
        return call("POST", "/stub/releases", JSONObject().put("items", JSONArray(rows + row))).getJSONArray("items")
    }

    fun restore(items: JSONArray) = call("POST", "/stub/releases", JSONObject().put("items", items))

    /** A tiny APK-like file for an android release, and what Android will read from it once downloaded. */
    fun release(ctx: Context, r: JSONObject, pkg: String = r.optString("pkg"), key: String = KEY) {
        if (r.optString("platform") != "android" || !r.optString("url").endsWith(".apk")) return
        val vc = r.optInt("versionCode")
        File(dir, r.optString("url").removePrefix("/downloads/")).apply { parentFile.mkdirs() }.outputStream().let(::ZipOutputStream).use { z ->
            z.putNextEntry(ZipEntry("AndroidManifest.xml").apply { time = 315_532_800_000L })
            z.write("package=$pkg versionCode=$vc".toByteArray())
        }
        shadowOf(ctx.packageManager).setPackageArchiveInfo(
            File(File(ctx.cacheDir, "apks"), "${r.optString("id")}-$vc.apk").path,
            PackageInfo().apply { packageName = pkg; longVersionCode = vc.toLong(); signingInfo = signed(key) },
        )
    }

    /** A sibling app on the phone, with a launcher entry, installed by Jin Browser. */
    fun install(ctx: Context, pkg: String, versionCode: Int, key: String = KEY) {
        val pm = shadowOf(ctx.packageManager)
        pm.getInternalMutablePackageInfo(ctx.packageName).signingInfo = signed(KEY)
        pm.installPackage(PackageInfo().apply { packageName = pkg; versionName = "$versionCode"; longVersionCode = versionCode.toLong(); signingInfo = signed(key) })
        pm.setInstallSourceInfo(pkg, ctx.packageName, ctx.packageName)
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    fun signed(key: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(key))) }

    private fun call(m: String, path: String, body: JSONObject?): JSONObject {
        val c = URL("https://api.example$path").openConnection() as HttpURLConnection
        c.requestMethod = m
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        return c.inputStream.use { JSONObject(it.readBytes().toString(Charsets.UTF_8)) }.also { c.disconnect() }
    }
}
