/*
 * Intercepts WebView GET requests to one https host and fetches them over the network, storing
 * each 200 body plus a JSON metadata sidecar in app storage under a SHA-256 hex key. intercept
 * filters requests through handles, then calls fetch, and falls back to the offlinePage callback
 * for main-frame requests that yield nothing. fetch returns live 200 and 4xx replies as they are,
 * and on other statuses or exceptions replays the stored pair. After each store, trim evicts the
 * oldest bodies until the stored bytes fit the limit.
 */
package holdings.metanet.jinbrowser

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/**
 * On-device cache for same-origin GET requests of the shell.
 *
 * Cacheable responses are stored on each successful fetch and replayed when
 * the network is unreachable.
 */
class OfflineCache(ctx: Context) {
    /**
     * Holds file pairs named <key>.bin and <key>.json.
     */
    private val dir = File(ctx.filesDir, "offline").apply { mkdirs() }
    /**
     * Compared exactly in handles, so subdomains do not match.
     */
    private val host = URL("https://app.example").host
    /**
     * 40 MiB, or 41,943,040 bytes, counted over the .bin files only.
     */
    private val maxBytes = 40L * 1024 * 1024
    /**
     * Tested against the lowercased URL path, which excludes the query, so "/app.JS?v=2" qualifies
     * as "/app.js".
     */
    private val staticExt = Regex("\\.(html?|css|js|mjs|json|png|jpe?g|gif|svg|webp|ico|woff2?|ttf)$")

    /** Injector that renders the offline placeholder page when nothing is cached. */
    var offlinePage: ((String) -> WebResourceResponse?)? = null

    /**
     * Set only when a cached text/html body is replayed, and never cleared here.
     */
    @Volatile var lastServedFromCache: String? = null

    fun page(html: String): WebResourceResponse =
        response(html.toByteArray(), "text/html; charset=utf-8", cached = true)

    fun handles(url: String, method: String = "GET", mainFrame: Boolean = false): Boolean {
        if (method != "GET") return false
        val u = try { URL(url) } catch (_: Exception) { return false }
        if (u.protocol != "https" || u.host != host) return false
        val p = u.path
        // API and download paths are never cached.
        if (p.startsWith("/api/") || p.startsWith("/downloads/")) return false
        return mainFrame || p == "/" || p.endsWith("/") || staticExt.containsMatchIn(p.lowercase(Locale.ROOT))
    }

    /**
     * The fragment is stripped, so "/a#x" and "/a#y" share one entry, but the query stays part of
     * the key.
     */
    private fun key(url: String): String = MessageDigest.getInstance("SHA-256")
        .digest(url.substringBefore('#').toByteArray())
        .joinToString("") { "%02x".format(it) }

    fun intercept(req: WebResourceRequest): WebResourceResponse? {
        val url = req.url.toString()
        if (!handles(url, req.method, req.isForMainFrame)) return null
        // A null result lets the WebView load the request itself.
        return fetch(url, req.requestHeaders) ?: if (req.isForMainFrame) offlinePage?.invoke(url) else null
    }

    /** Network-first; on failure, serve the cached copy. */
    fun fetch(url: String, headers: Map<String, String> = emptyMap()): WebResourceResponse? {
        val k = key(url)
        val body = File(dir, "$k.bin")
        val meta = File(dir, "$k.json")
        try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000; readTimeout = 8000
                instanceFollowRedirects = true
                // Accept-Encoding is left to HttpURLConnection so the body arrives decoded.
                for ((h, v) in headers) if (!h.equals("Accept-Encoding", true)) setRequestProperty(h, v)
                // Cookies are read from the WebView's CookieManager and attached to the request by
                // hand.
                CookieManager.getInstance().getCookie(url)?.let { setRequestProperty("Cookie", it) }
                setRequestProperty("User-Agent", "JinBrowser/5.0.9 (Android)")
            }
            val code = conn.responseCode
            when {
                code == 200 -> {
                    // Cookies set by the reply are written back so the WebView sees them.
                    conn.headerFields["Set-Cookie"]?.forEach { CookieManager.getInstance().setCookie(url, it) }
                    val bytes = conn.inputStream.use { it.readBytes() }
                    val ctype = conn.contentType ?: "application/octet-stream"
                    conn.disconnect()
                    // Overwrites any earlier copy stored under the same key.
                    body.writeBytes(bytes)
                    meta.writeText(JSONObject().put("url", url).put("type", ctype)
                        .put("at", System.currentTimeMillis()).toString())
                    // The new body has the newest mtime, so trim removes it last.
                    trim()
                    return response(bytes, ctype, cached = false)
                }
                // Client errors are passed through instead of falling back to the cache.
                code in 400..499 -> {
                    // A missing or unreadable error body becomes an empty byte array.
                    val bytes = try {
                        (conn.errorStream ?: conn.inputStream)?.use { it.readBytes() }
                    } catch (_: Exception) { null } ?: ByteArray(0)
                    val ctype = conn.contentType ?: "text/html"
                    conn.disconnect()
                    val r = response(bytes, ctype, cached = false)
                    // Replaces the 200 status that response sets.
                    r.setStatusCodeAndReasonPhrase(code, conn.responseMessage?.takeIf { it.isNotEmpty() } ?: "Error")
                    return r
                }
                else -> conn.disconnect()
            }
        } catch (_: Exception) {
            // network failure -> cache
        }
        // Both files are required, so a body without its metadata is not replayed.
        if (body.exists() && meta.exists()) {
            val j = JSONObject(meta.readText())
            if (j.optString("type").startsWith("text/html")) lastServedFromCache = url
            return response(body.readBytes(), j.optString("type"), cached = true)
        }
        return null
    }

    private fun response(bytes: ByteArray, type: String, cached: Boolean): WebResourceResponse {
        // For example, "text/css; charset=ISO-8859-1" gives mime text/css and charset ISO-8859-1,
        // while "image/png" gives a null charset.
        val mime = type.substringBefore(';').trim().ifEmpty { "application/octet-stream" }
        val charset = Regex("charset=([^;]+)", RegexOption.IGNORE_CASE)
            .find(type)?.groupValues?.get(1)?.trim()
            ?: when {
                mime.startsWith("text/") -> "utf-8"
                mime.contains("javascript") || mime.contains("json") -> "utf-8"
                else -> null
            }
        return WebResourceResponse(mime, charset, ByteArrayInputStream(bytes)).apply {
            setStatusCodeAndReasonPhrase(200, "OK")
            // This replaces all headers, so origin headers are never forwarded to the WebView. No
            // Access-Control-Allow-Origin is given: the replies carry the user's cookies, so only
            // the shell's own origin may read them.
            responseHeaders = mapOf(
                "X-Jin-Offline" to (if (cached) "cache" else "network"),
            )
        }
    }

    /**
     * Checks only the body file, so it can return true when fetch would not replay the entry.
     */
    fun has(url: String): Boolean = File(dir, "${key(url)}.bin").exists()

    /**
     * Deletes bodies oldest first by lastModified, each with its .json sidecar, until the total is
     * at or below maxBytes.
     */
    private fun trim() {
        val files = dir.listFiles { f -> f.name.endsWith(".bin") } ?: return
        var total = files.sumOf { it.length() }
        for (f in files.sortedBy { it.lastModified() }) {
            if (total <= maxBytes) break
            total -= f.length()
            f.delete()
            File(dir, f.name.removeSuffix(".bin") + ".json").delete()
        }
    }

    /** Background-prefetch warm-up; best-effort, never throws. */
    fun prefetch(urls: List<String>) { for (u in urls) try { fetch(u) } catch (_: Exception) {} }
}
