/*
 * Fetches documents from a fixed rotation of public endpoints, reduces each to plain text with a
 * parser picked by its URL, splits that text into sentences and turns each unseen sentence into a
 * JSON cell. A caller gets a URL from nextSource, passes it to fetch, then hands the URL and body
 * to extract. The two counters and the seen set are shared by every call and every thread, so a
 * sentence whose hash is already in seen is skipped for the life of the process.
 */
package holdings.metanet.jinbrowser

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * WEB SCOUT: fetches public data (Wikipedia, Hacker News, arXiv, Crossref, and
 * ordinary web pages), extracts factual sentences, and converts each into a cell.
 */
object WebScout {
    /**
     * pagesFetched counts only successful 2xx reads, so the rotation moves on only after a success
     * and a failing source is asked again next time.
     */
    val pagesFetched = AtomicLong(0); val cellsBuilt = AtomicLong(0)
    private val seen = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    // Sources are cycled through by the number of pages fetched so far.
    private val SOURCES = listOf(
        "https://en.wikipedia.org/api/rest_v1/page/random/summary",               // a random encyclopedia article
        "https://en.wikipedia.org/api/rest_v1/page/random/summary",
        "https://hn.algolia.com/api/v1/search_by_date?tags=story&hitsPerPage=20",   // newest Hacker News
        "http://export.arxiv.org/api/query?search_query=all:science&start=0&max_results=10",
        "https://api.crossref.org/works?sample=5",                                  // scholarly works
        "https://en.wikipedia.org/api/rest_v1/page/random/summary",
        "https://hacker-news.firebaseio.com/v0/topstories.json"
    )

    /**
     * Example: after 9 successful fetches, 9 % 7 = 2 picks the Hacker News search endpoint; the
     * Wikipedia summary sits at indices 0, 1 and 5, so it gets three of every seven turns.
     */
    fun nextSource(): String = SOURCES[(pagesFetched.get() % SOURCES.size).toInt()]

    fun fetch(url: String): String? = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("User-Agent", "JinHiveNode/1.0 (knowledge scout)")
            setRequestProperty("Accept", "application/json,text/plain,*/*")
            connectTimeout = 12000; readTimeout = 15000; instanceFollowRedirects = true
        }
        // A non-2xx answer gives null without counting; any exception from building the URL,
        // connecting or reading is also turned into null by the outer catch.
        if (conn.responseCode !in 200..299) { conn.disconnect(); null } else {
            // A read that fails midway still closes the stream and the connection.
            val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            pagesFetched.incrementAndGet(); body
        }
    } catch (e: Exception) { null }

    /** Strip HTML tags and entities down to readable text. */
    fun plain(raw: String): String {
        // Script and style blocks are cut out whole before the generic tag strip, so their code
        // does not end up as text.
        var t = raw.replace(Regex("<script[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("<style[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("<[^>]+>"), " ")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&#39;", "'").replace("&nbsp;", " ")
            // &amp; goes last, so "&amp;lt;" reads "&lt;" and isn't decoded twice.
            .replace("&amp;", "&")
        // Collapsing whitespace leaves single spaces, which the sentence split and space count
        // rely on.
        t = t.replace(Regex("\\s+"), " ").trim()
        return t
    }

    /**
     * The lookbehind keeps the ending punctuation on each sentence; pieces need 40 to 400
     * characters and at least four spaces, and only the first 40 are kept.
     */
    fun sentences(text: String): List<String> =
        text.split(Regex("(?<=[.!?])\\s+")).map { it.trim() }
            .filter { it.length in 40..400 && it.count { c -> c == ' ' } >= 4 }
            .take(40)

    fun entities(text: String): List<String> {
        val out = ArrayList<String>()
        // Matches runs of one to four capitalised words such as "New York City"; a capital with no
        // lowercase after it, like "I" or "NASA", does not match.
        val re = Regex("\\b([A-Z][a-z]+(?:\\s+[A-Z][a-z]+){0,3})\\b")
        re.findAll(text).forEach { m -> val s = m.groupValues[1]; if (s.length in 3..60 && s !in out) out.add(s) }
        return out.take(8)
    }

    /** Turn one fetched document into cells. */
    fun extract(url: String, raw: String): List<JSONObject> {
        // The JSON parsers run only when the body starts with "{"; arXiv always uses the regex
        // path, and every other body falls through to HTML stripping.
        val text = when {
            url.contains("wikipedia.org") && raw.startsWith("{") -> wikiExtract(raw)
            url.contains("algolia") && raw.startsWith("{") -> hnExtract(raw)
            url.contains("arxiv") -> arxivExtract(raw)
            url.contains("crossref") && raw.startsWith("{") -> crossrefExtract(raw)
            else -> plain(raw)
        }
        if (text.length < 40) return emptyList()
        val out = ArrayList<JSONObject>()
        for (s in sentences(text)) {
            val hash = CellBuilder.sha(s)
            // add returns false when the hash is already present, which skips repeats across all
            // documents.
            if (!seen.add(hash)) continue
            val ents = entities(s)
            // With no entity, the first four words stand in as subject.
            val subj = ents.firstOrNull() ?: s.split(" ").take(4).joinToString(" ")
            out.add(JSONObject().apply {
                put("subject", subj.take(120)); put("claim", s.take(400))
                put("source", url.take(200)); put("entities", JSONArray(ents))
                put("hash", hash); put("kind", "web")
            }); cellsBuilt.incrementAndGet()
            // At most 25 cells per document; cellsBuilt counts only cells actually added.
            if (out.size >= 25) break
        }
        return out
    }

    private fun wikiExtract(raw: String): String = try {
        // If parsing fails, the raw body is stripped as HTML instead.
        val o = JSONObject(raw); (o.optString("title", "") + ". " + o.optString("extract", ""))
    } catch (e: Exception) { plain(raw) }

    private fun hnExtract(raw: String): String = try {
        // A missing hits array gives an empty string, which extract rejects by its 40-character
        // minimum.
        val o = JSONObject(raw); val hits = o.optJSONArray("hits") ?: return ""
        val sb = StringBuilder(); for (i in 0 until min(hits.length(), 15)) {
            val h = hits.optJSONObject(i) ?: continue
            val title = h.optString("title", ""); val txt = h.optString("story_text", "")
            if (title.isNotEmpty()) sb.append(title).append(". "); if (txt.isNotEmpty()) sb.append(plain(txt)).append(" ")
        }; sb.toString()
    } catch (e: Exception) { "" }

    private fun arxivExtract(raw: String): String {
        val titles = Regex("<title>([^<]+)</title>").findAll(raw).map { it.groupValues[1].trim() }.toList()
        val sums = Regex("<summary>([\\s\\S]*?)</summary>").findAll(raw).map { plain(it.groupValues[1]) }.toList()
        val sb = StringBuilder()
        // first <title> is the feed title, the rest are entries
        for (i in 1 until titles.size) { sb.append(titles[i]).append(". "); if (i - 1 < sums.size) sb.append(sums[i - 1]).append(" ") }
        return sb.toString()
    }

    private fun crossrefExtract(raw: String): String = try {
        val o = JSONObject(raw); val items = o.optJSONObject("message")?.optJSONArray("items") ?: return ""
        val sb = StringBuilder(); for (i in 0 until min(items.length(), 5)) {
            val item = items.optJSONObject(i) ?: continue
            // Crossref gives titles as an array; only the first is used.
            val t = item.optJSONArray("title"); if (t != null && t.length() > 0) sb.append(t.getString(0)).append(". ")
            val ab = item.optString("abstract", ""); if (ab.isNotEmpty()) sb.append(plain(ab)).append(" ")
        }; sb.toString()
    } catch (e: Exception) { "" }
}
