package holdings.metanet.jinbrowser

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.charset.Charset

/**
 * WEB GATHER.
 *
 * Fetches a SMALL number of named web sources with a hard cost+time cap,
 * extracts clean text, attributes each page to its URL/host, and hands back
 * raw, sourced text.
 *
 * ## LOUD fail-NOT-invent contract
 *  - network denied → return empty + LOG the reason.
 *  - a non-2xx / timeout / unreadable page → SKIP that page, keep going, LOG it.
 *    One bad source does not kill the gather.
 *
 * ## Cost + time policy
 *  - [Policy.maxBytesPerPage] : hard cap on bytes we will read from ONE page.
 *  - [Policy.perSourceTimeoutMs] : connect+read timeout for ONE fetch.
 *  - [Policy.maxSources] : at most this many fetch attempts per gather call.
 *
 * ## Testability
 *  - [Fetcher] is injected, so the pipeline + policy can run without the
 *    network by handing in a canned in-memory [Fetcher].
 *  - The real network fetcher is [UrlFetcher] ([HttpURLConnection] + cost caps).
 */
object WebGather {

    /**
     * Cost + time policy for one [gather] call / one [Fetcher.fetch].
     */
    data class Policy(
        /** whether web gathering is meant for Wi-Fi only. */
        val wifiOnly: Boolean = true,
        /** whether metered networks may be used. */
        val allowMetered: Boolean = false,
        /** hard byte cap on a single page body. Read stops here. */
        val maxBytesPerPage: Int = 512 * 1024,
        /** per-request connect+read timeout in ms. */
        val perSourceTimeoutMs: Int = 10_000,
        /** hard cap on how many sources one gather call may attempt. */
        val maxSources: Int = 4,
        /** user-agent the real fetcher sends. */
        val userAgent: String = "JinBrowser-Learn/1.0",
    )

    /**
     * Network-policy seam. Returning false does NOT crash — [gather] logs the
     * denial reason and returns empty (other sources still run).
     */
    interface NetworkGate {
        fun webGatherAllowed(): Boolean
        fun denialReason(): String

        companion object {
            /** always-allow gate. */
            val ALLOW: NetworkGate = object : NetworkGate {
                override fun webGatherAllowed() = true
                override fun denialReason() = ""
            }

            /** always-deny gate with the given reason. */
            fun deny(reason: String): NetworkGate = object : NetworkGate {
                override fun webGatherAllowed() = false
                override fun denialReason() = reason
            }
        }
    }

    /**
     * One attributed fetched page: the clean text plus where it came from.
     */
    data class FetchedPage(
        val url: String,
        val host: String,
        /** clean extracted text, already capped + tag-stripped. */
        val text: String,
        val bytesRead: Long,
        val truncated: Boolean,
    )

    /** Result of one fetch attempt — the unit the [Fetcher] returns. */
    sealed class FetchOutcome {
        data class Ok(val page: FetchedPage) : FetchOutcome()
        /** loud skip. reason names the cause (http status, timeout, refused, unreadable…). */
        data class Failed(val url: String, val reason: String) : FetchOutcome()
    }

    /**
     * The fetch seam. Production uses [UrlFetcher]. Honours [Policy]
     * (byte cap + timeout) itself.
     */
    fun interface Fetcher {
        fun fetch(url: String, policy: Policy): FetchOutcome
    }

    /**
     * The main entry. For [urls], attempt at most [Policy.maxSources] fetches
     * and return the attributed pages. Every obstacle is loud-logged into [log]
     * and skipped — never invented past.
     */
    fun gather(
        urls: List<String>,
        fetcher: Fetcher,
        gate: NetworkGate,
        policy: Policy,
        log: MutableList<String>,
    ): List<FetchedPage> {
        val out = mutableListOf<FetchedPage>()

        // network-policy gate FIRST: denied ⇒ return-empty, loudly named.
        if (!gate.webGatherAllowed()) {
            log += "web gather not allowed: ${gate.denialReason()} -- skipping web, other sources still run"
            return out
        }

        // Trimming, dropping blanks and de-duplicating happen before the cap, so repeated or empty
        // entries don't use up source slots. distinct keeps the first occurrence and its order.
        val targets = urls.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (targets.size > policy.maxSources) {
            log += "web gather capped at ${policy.maxSources} sources (${targets.size} requested)"
        }

        // Failed and crashed attempts count against maxSources the same as successful ones.
        for (target in targets.take(policy.maxSources)) {
            try {
                when (val outcome = fetcher.fetch(target, policy)) {
                    is FetchOutcome.Ok -> {
                        val t = if (outcome.page.truncated) ", truncated at byte cap" else ""
                        log += "web fetched ${outcome.page.url} (${outcome.page.bytesRead} bytes$t)"
                        out += outcome.page
                    }
                    is FetchOutcome.Failed -> {
                        // LOUD skip — never substitute invented text for a missing page.
                        log += "web fetch failed for $target: ${outcome.reason} -- not inventing, moving on"
                    }
                }
            } catch (e: Exception) {
                // defensive: a misbehaving seam impl must not kill the gather.
                log += "web fetch crashed for $target (${e.javaClass.simpleName}): not inventing, moving on"
            }
        }
        return out
    }

    /** extract the host from a url string, falling back to the raw string. */
    fun hostOf(url: String): String = try {
        URL(url).host ?: url
    } catch (e: Exception) {
        // A malformed URL gives back the raw string as its host.
        url
    }

    /**
     * Real network fetcher. Uses [HttpURLConnection] and honours [Policy]:
     * per-source connect+read timeout, a hard byte cap on the body read, and
     * tag-stripping to clean text.
     *
     * On failure (non-2xx, timeout, refused, unreadable) it returns
     * [FetchOutcome.Failed] with a LOUD reason — the caller skips and keeps
     * going. It never invents a page.
     */
    class UrlFetcher(
        /** injectable connection factory — the default opens a real [HttpURLConnection]. */
        private val openConnection: (URL) -> HttpURLConnection = { u ->
            u.openConnection() as HttpURLConnection
        },
    ) : Fetcher {

        override fun fetch(url: String, policy: Policy): FetchOutcome {
            val trimmed = url.trim()
            if (trimmed.isEmpty()) return FetchOutcome.Failed(url, "empty url")

            val parsed = try {
                URL(trimmed)
            } catch (e: Exception) {
                return FetchOutcome.Failed(url, "bad url")
            }
            // Only http and https are fetched, and this check runs before any connection is
            // opened.
            if (parsed.protocol != "http" && parsed.protocol != "https") {
                return FetchOutcome.Failed(url, "refusing non-http(s) url")
            }
            val host = parsed.host
            if (host.isNullOrEmpty()) return FetchOutcome.Failed(url, "no host")

            var conn: HttpURLConnection? = null
            // The early returns inside this try still run the finally block, so the connection is
            // disconnected on every path.
            return try {
                conn = openConnection(parsed)
                // readTimeout limits each blocking read, not the whole download, so a slowly
                // trickling body can take longer than perSourceTimeoutMs in total.
                conn.connectTimeout = policy.perSourceTimeoutMs
                conn.readTimeout = policy.perSourceTimeoutMs
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("User-Agent", policy.userAgent)
                conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,text/plain;q=0.9")
                conn.connect()

                val code = conn.responseCode
                if (code !in 200..299) {
                    return FetchOutcome.Failed(url, "http $code")
                }
                val raw = try {
                    // A missing or unopenable body stream is reported as "no readable body" rather
                    // than with a generic exception message.
                    conn.inputStream!!
                } catch (e: Exception) {
                    return FetchOutcome.Failed(url, "no readable body")
                }

                // byte-capped read: stop at maxBytesPerPage, flag truncated.
                val (bytes, truncated) = readCapped(raw, policy.maxBytesPerPage)
                // A null Content-Type, or one without a charset parameter, falls back to UTF-8.
                val charset = charsetOf(conn.contentType.orEmpty())
                val body = try {
                    String(bytes, charset)
                } catch (e: Exception) {
                    String(bytes, Charsets.UTF_8)
                }
                val text = HtmlText.extract(body)
                // A page whose markup strips down to nothing is reported as a failure, never as an
                // empty Ok page.
                if (text.isBlank()) {
                    return FetchOutcome.Failed(url, "no readable text extracted")
                }
                FetchOutcome.Ok(
                    FetchedPage(
                        url = trimmed,
                        host = host,
                        text = text,
                        bytesRead = bytes.size.toLong(),
                        truncated = truncated,
                    )
                )
            } catch (e: SocketTimeoutException) {
                // SocketTimeoutException is an IOException, so this catch has to come before the
                // generic Exception catch to report a timeout instead of the exception message.
                FetchOutcome.Failed(url, "timeout after ${policy.perSourceTimeoutMs}ms")
            } catch (e: Exception) {
                FetchOutcome.Failed(url, e.message ?: e.javaClass.simpleName)
            } finally {
                try { conn?.disconnect() } catch (_: Exception) { /* best-effort */ }
            }
        }

        /** read up to [cap] bytes from [stream]; second of result = hit the cap. */
        internal fun readCapped(stream: InputStream, cap: Int): Pair<ByteArray, Boolean> {
            // The initial buffer is at most 64 KiB and grows only as the data arrives.
            val buf = ByteArrayOutputStream(minOf(cap, 64 * 1024))
            val chunk = ByteArray(8 * 1024)
            var total = 0
            var truncated = false
            // A read error mid-stream is thrown on, after the stream is closed, so the fetch fails
            // instead of passing a partial page as complete.
            try {
                while (true) {
                    val n = stream.read(chunk)
                    if (n <= 0) break
                    // The cap is checked before writing, so only the remaining cap minus total
                    // bytes are kept. With cap 10 and two 8-byte reads, 8 and then 2 bytes are
                    // written and truncated is true. A body of exactly cap bytes is flagged only
                    // if a further read returns data.
                    if (total + n > cap) {
                        buf.write(chunk, 0, cap - total)
                        truncated = true
                        break
                    }
                    buf.write(chunk, 0, n)
                    total += n
                }
            } finally {
                try { stream.close() } catch (_: Exception) { /* best-effort */ }
            }
            return Pair(buf.toByteArray(), truncated)
        }

        private fun charsetOf(contentType: String): Charset {
            // The header is lowercased first, so "Charset=UTF-8" matches. "text/html;
            // charset=ISO-8859-1" yields "iso-8859-1". A quoted or unknown name makes forName
            // throw, and UTF-8 is used instead.
            val m = Regex("charset=([^;\\s]+)").find(contentType.lowercase())
            return try {
                if (m != null) Charset.forName(m.groupValues[1]) else Charsets.UTF_8
            } catch (e: Exception) {
                Charsets.UTF_8
            }
        }
    }

    /**
     * Minimal tag-stripping → clean text. Not a full HTML parser: it strips
     * `<script>`, `<style>`, `<noscript>` and all remaining tags, decodes the
     * common entities and collapses whitespace.
     */
    object HtmlText {
        /**
         * The backreference makes the closing tag match the opening one, (?s) lets a block span
         * lines, and the lazy match stops at the first closing tag. This has to run before TAGS,
         * otherwise script and style bodies would survive as text.
         */
        private val SCRIPT_STYLE = Regex("(?is)<(script|style|noscript)[^>]*>.*?</\\1>")
        private val TAGS = Regex("<[^>]+>")
        private val WS = Regex("\\s+")
        private val NUM_ENTITY = Regex("&#(\\d+);")

        /** extract reasonable readable text from page [html]; capped at [maxChars]. */
        fun extract(html: String, maxChars: Int = 20_000): String {
            var s = html
            s = SCRIPT_STYLE.replace(s, " ")
            s = TAGS.replace(s, " ")
            // Entities are decoded after tags are stripped, so an escaped "&lt;b&gt;" ends up as
            // literal text and is not removed as a tag.
            s = decodeEntities(s)
            // Whitespace is collapsed after decoding so that spaces produced from &nbsp; collapse
            // too.
            s = WS.replace(s, " ").trim()
            return if (s.length > maxChars) s.substring(0, maxChars) else s
        }

        private fun decodeEntities(input: String): String {
            val s = input
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&nbsp;", " ")
            // numeric entities &#NNN; common enough to decode cheaply. &amp; goes last, so
            // "&amp;lt;" reads "&lt;" and isn't decoded twice.
            return NUM_ENTITY.replace(s) { m ->
                val code = m.groupValues[1].toIntOrNull() ?: return@replace m.value
                try {
                    String(Character.toChars(code))
                } catch (e: Exception) {
                    m.value
                }
            }.replace("&amp;", "&")
        }
    }
}
