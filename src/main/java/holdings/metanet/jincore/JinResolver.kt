package holdings.metanet.jincore

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Plain GETs to other hosts, and paymail lookups through the host's /.well-known/bsvalias
 * capability document. Transport failures throw; any HTTP answer is returned.
 */
object JinResolver {
    sealed class Result {
        /** pubkey null: the host knows no one by that handle. */
        data class Paymail(
            val handle: String, val discoveryUrl: String, val discoveryNote: String, val pkiUrl: String,
            val pubkey: String?, val address: String?, val capabilities: List<String>,
            val profile: JSONObject?, val profileNote: String,
        ) : Result()
        data class Failure(val input: String, val reason: String) : Result()
    }

    private const val DEFAULT_TIMEOUT_MS = 15000
    private const val MAX_BYTES = 4 shl 20
    /** Bare .bsv names are paymails of this domain, answered by NAME_HOST. */
    private const val NAME_DOMAIN = "capsa.bsv"
    private const val NAME_HOST = "https://names.example"
    private val PAYMAIL = Regex("[a-z0-9][a-z0-9._+-]{0,63}@[a-z0-9][a-z0-9.-]{0,62}")

    fun get(url: String): Pair<Int, String> = getWith(url, emptyMap())

    /** GET with extra headers; the body is read up to 4 MB, error bodies included. */
    fun getWith(url: String, headers: Map<String, String>, timeoutMs: Int = DEFAULT_TIMEOUT_MS): Pair<Int, String> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs; readTimeout = timeoutMs
            setRequestProperty("User-Agent", "JinBrowser (Android)")
            for ((k, v) in headers) setRequestProperty(k, v)
        }
        try {
            val code = conn.responseCode
            return code to ((if (code >= 400) conn.errorStream else conn.inputStream)?.let(::read) ?: "")
        } finally { conn.disconnect() }
    }

    private fun read(s: InputStream): String = s.use {
        val out = ByteArrayOutputStream(); val buf = ByteArray(8192)
        while (out.size() < MAX_BYTES) { val n = it.read(buf); if (n < 0) break; out.write(buf, 0, n) }
        out.toString("UTF-8")
    }

    /** "alias@domain.tld" in lower case, or null for anything else (words, addresses, .bsv names). */
    fun normalizePaymail(raw: String): String? {
        val p = raw.trim().lowercase(Locale.ROOT)
        return p.takeIf { PAYMAIL.matches(it) && p.substringAfter('@').split('.').let { l -> l.size > 1 && l.none(String::isEmpty) } }
    }

    /** Look up a paymail, or a bare "name.bsv" as a paymail of the name service. https only. */
    fun resolve(name: String): Result {
        val n = name.trim().lowercase(Locale.ROOT)
        val handle = normalizePaymail(if (n.endsWith(".bsv") && '@' !in n) n.removeSuffix(".bsv") + "@" + NAME_DOMAIN else n)
            ?: return Result.Failure(name, "That isn't a paymail or a .bsv name.")
        val alias = handle.substringBefore('@'); val domain = handle.substringAfter('@')
        val base = if (domain == NAME_DOMAIN) NAME_HOST else "https://$domain"
        val discoveryUrl = "$base/.well-known/bsvalias"
        val (dc, db) = get(discoveryUrl)
        if (dc != 200) return Result.Failure(name, "$domain doesn't run a paymail service.")
        val caps = try { JSONObject(db).takeIf { it.has("bsvalias") }?.optJSONObject("capabilities") } catch (_: JSONException) { null }
            ?: return Result.Failure(name, "The host's answer isn't a paymail capability document.")
        val pki = caps.optString("pki")
        if (!pki.startsWith("https://")) return Result.Failure(name, "The host has no secure (https) identity lookup.")
        val pkiUrl = pki.replace("{alias}", alias).replace("{domain.tld}", domain)
        val (pc, pb) = get(pkiUrl)
        val pubkey = when (pc) {
            404 -> null
            200 -> {
                val j = try { JSONObject(pb) } catch (_: JSONException) { return Result.Failure(name, "The identity answer isn't valid JSON.") }
                if (j.optString("handle").trim().lowercase(Locale.ROOT) != handle)
                    return Result.Failure(name, "The host answered for a different name.")
                j.optString("pubkey").ifEmpty { null }
            }
            else -> return Result.Failure(name, "The identity lookup answered HTTP $pc.")
        }
        return Result.Paymail(handle, discoveryUrl, "Found through ${URL(base).host}'s paymail document.", pkiUrl,
            pubkey, null, caps.keys().asSequence().toList(), null, "No public profile offered.")
    }
}
