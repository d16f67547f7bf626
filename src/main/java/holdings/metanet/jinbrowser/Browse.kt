package holdings.metanet.jinbrowser

import android.content.SharedPreferences
import holdings.metanet.jincore.Api
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** Navigation history, bookmarks and per-tab stacks, persisted in SharedPreferences.
 *  Title resolution stays offline: cache, bookmark, history, or seat.
 */
class Browse(private val p: SharedPreferences, private val now: () -> Long = System::currentTimeMillis) {
    data class Entry(val route: String, val title: String, val at: Long)

    private val titles = HashMap<String, String>()

    /**
     * Any malformed entry makes the whole list read as empty, so the next write replaces the
     * stored text. Search routes are dropped on every read.
     */
    private fun list(key: String): List<Entry> = try {
        val a = JSONArray(p.getString(key, "[]"))
        (0 until a.length()).map { a.getJSONObject(it) }.map { Entry(it.getString("r"), it.getString("t"), it.getLong("at")) }.filter { persistable(it.route) }
    } catch (_: Exception) { emptyList() }

    private fun put(key: String, l: List<Entry>) = p.edit().putString(key, JSONArray().also { a ->
        l.forEach { a.put(JSONObject().put("r", it.route).put("t", it.title).put("at", it.at)) }
    }.toString()).apply()

    fun history(): List<Entry> = list("history")
    fun bookmarks(): List<Entry> = list("bookmarks")

    /** Record a visit (skipping an immediate re-visit): no immediate duplicate, and one dwell session
     *  per route inside an hour collapses duplicate back-stack reloads while keeping older revisits. */
    fun visit(route: String, title: String) {
        if (!persistable(route)) return
        titles[route] = title
        val h = history()
        // An immediate re-visit returns here, so neither history nor bookmark titles change; only
        // the in-memory title does.
        if (h.firstOrNull()?.route == route) return
        // The new entry goes first. Older entries for the same route survive only if at least an
        // hour old (3_600_000 ms), so a reload 10 minutes later replaces the earlier entry. The
        // list is capped at 300.
        put("history", (listOf(Entry(route, title, now())) +
            h.filterNot { it.route == route && now() - it.at < 3_600_000L }).take(300))
        // Bookmarked? Track the page's real title as the user visits it.
        val bmarks = bookmarks()
        if (bmarks.any { it.route == route && it.title != title })
            put("bookmarks", bmarks.map { if (it.route == route) it.copy(title = title) else it })
    }

    fun clearHistory() = put("history", emptyList())

    /** Page title without network access: cached title, bookmark, history, then a readable seat. */
    fun titleFor(route: String): String {
        // This cache is filled only by visit() on this instance and is not persisted.
        titles[route]?.let { return it }
        bookmarks().firstOrNull { it.route == route }?.let { return it.title }
        history().firstOrNull { it.route == route }?.let { return it.title }
        // Falls back to the text before the first '/', e.g. "paymail/x" uses "paymail".
        return Api.seatName(route.substringBefore('/'))
    }

    fun isBookmarked(route: String) = bookmarks().any { it.route == route }

    /** A link to [route] on the shell's web origin (OfflineCache's host), for sharing. */
    fun urlFor(route: String) = "https://app.example/" + route

    /** Add/remove a bookmark. A new bookmark takes titleFor(route); at most 200 are kept. */
    fun toggleBookmark(route: String) {
        if (!persistable(route)) return
        val b = bookmarks()
        if (b.any { it.route == route }) put("bookmarks", b.filterNot { it.route == route })
        else put("bookmarks", (listOf(Entry(route, titleFor(route), now())) + b).take(200))
    }

    /** Percent-decodes [s] as UTF-8; a '%' not followed by two hex digits becomes U+FFFD. */
    internal fun pctDecode(s: String): String {
        val sb = StringBuilder()
        val bytes = ByteArrayOutputStream()
        fun flush() {
            if (bytes.size() > 0) {
                sb.append(String(bytes.toByteArray(), Charsets.UTF_8))
                bytes.reset()
            }
        }
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c == '%') {
                val hi = if (i + 1 < s.length) Character.digit(s[i + 1], 16) else -1
                // For a trailing "%4", hi is 4 but lo is -1, so the output is U+FFFD followed by a
                // literal "4".
                val lo = if (i + 2 < s.length) Character.digit(s[i + 2], 16) else -1
                if (hi >= 0 && lo >= 0) {
                    // Decoded bytes collect until a literal character or the end, so multi-byte
                    // UTF-8 sequences decode together, e.g. "%C3%A9" gives "é".
                    bytes.write(hi * 16 + lo)
                    i += 3
                    continue
                }
                flush()
                sb.append('\uFFFD')
                i += 1
                continue
            }
            flush()
            sb.append(c)
            i++
        }
        flush()
        return sb.toString()
    }
    // ── Legacy search purge ──────────────

    /** search routes never persist */
    companion object {
        fun persistable(route: String) = !route.startsWith("search?")
        /** preference flag set once purgeLegacy has completed */
        const val PURGED_FLAG = "legacySearchPurged"
    }

    /** strict list read for purging: absent key → empty list; present-but-unreadable → null;
     *  otherwise the parsed list, unfiltered (for rewriting) */
    private fun listStrict(key: String): List<Entry>? {
        val raw = p.getString(key, null) ?: return emptyList()
        return try {
            JSONArray(raw).let { a ->
                (0 until a.length()).map { a.getJSONObject(it) }
                    .map { Entry(it.getString("r"), it.getString("t"), it.getLong("at")) }
            }
        } catch (_: Exception) { null }
    }

    /** strict tabs read: absent key → (no tabs, 0); present-but-unreadable → null;
     *  otherwise Pair(tabs, cur) */
    private fun tabsStrict(): Pair<List<List<String>>, Int>? {
        val raw = p.getString("tabs", null) ?: return Pair(emptyList(), 0)
        return try {
            val o = JSONObject(raw)
            val arr = o.getJSONArray("tabs")
            Pair((0 until arr.length()).map {
                val t = arr.getJSONArray(it); (0 until t.length()).map { i -> t.getString(i) }
            }, o.optInt("cur"))
        } catch (_: Exception) { null }
    }

    /** Erase persisted paymail routes (`paymail/<q>`) whose name is refused, raw or percent-decoded,
     *  from history, bookmarks and tabs. Runs once: the flag is stored only when every store could
     *  be read. Returns whether this call completed the purge. */
    fun purgeLegacy(refused: (String) -> Boolean): Boolean {
        if (p.getString(PURGED_FLAG, null) == "1") return false // already purged
        // A one-element array lets the loop body record that a read failed.
        val ok = booleanArrayOf(true).also { act ->
            for (k in listOf("history", "bookmarks")) {
                val entries = listStrict(k)
                if (entries == null) act[0] = false
                // only rewrite keys that are actually stored
                else if (p.getString(k, null) != null) put(k, entries.filter { keep(refused, it.route) })
            }
            tabsStrict().let {
                if (it == null) act[0] = false
                // only rewrite stored tabs; tabs left empty are dropped
                else if (p.getString("tabs", null) != null) {
                    val pruned = it.first.map { t -> t.filter { r -> keep(refused, r) } }
                    // Tabs emptied by the filter are removed, and cur is clamped to the remaining
                    // count, e.g. cur 2 with two tabs left becomes 1.
                    saveTabsKeeping(pruned.filter { t -> t.isNotEmpty() }, it.second)
                }
            }
        }[0]
        // The flag stays unset when any store was unreadable, so a later call tries again.
        if (!ok) return false
        p.edit().putString(PURGED_FLAG, "1").apply()
        return true
    }
    private fun keep(refused: (String) -> Boolean, r: String): Boolean {
        if (!persistable(r)) return false
        if (!r.startsWith("paymail/")) return true
        val q = r.removePrefix("paymail/")
        // Checking both forms catches an encoded name such as "a%40b", which decodes to "a@b".
        return !(refused(q) || refused(pctDecode(q)))
    }

    /** scrub blank and refused names (compared raw + decoded) from the comma-separated
     *  recent-names store; writes only when something was actually removed */
    fun purgeNames(names: SharedPreferences, refused: (String) -> Boolean) {
        val raw = names.getString("recent", null) ?: return
        val kept = raw.split(',').filter { it.isNotBlank() && !refused(it) && !refused(pctDecode(it)) }
            .joinToString(",")
        // Removing blanks also counts as a change, e.g. "a,,b" is rewritten as "a,b".
        if (kept != raw) names.edit().putString("recent", kept).apply()
    }

    private fun saveTabsKeeping(tabs: List<List<String>>, cur: Int) =
        if (tabs.isEmpty()) p.edit().remove("tabs").apply()
        else saveTabs(tabs, cur.coerceIn(0, tabs.size - 1))

    // ── Tab persistence (per-tab history stacks) ─────────────────────

    fun saveTabs(tabs: List<List<String>>, cur: Int) = p.edit().putString("tabs",
        JSONObject().put("cur", cur).put("tabs", JSONArray().also { a ->
            tabs.forEach { a.put(JSONArray(it.filter { r -> r != "tabs" && persistable(r) })) }
        }).toString()).apply()

    fun loadTabs(): Pair<List<List<String>>, Int>? = try {
        // An absent key parses as "{}", so getJSONArray throws and the result is null.
        val o = JSONObject(p.getString("tabs", null) ?: "{}")
        val arr = o.getJSONArray("tabs")
        val stacks = (0 until arr.length()).map {
            val t = arr.getJSONArray(it)
            (0 until t.length()).map { i -> t.getString(i) }
                .filter { r -> persistable(r) }
        }
        val tabs = stacks.filter { it.isNotEmpty() }
        // Stacks left empty after the search-route filter are dropped, and null means no tab
        // remains. cur counts the kept stacks before the stored one, within the kept tabs.
        if (tabs.isEmpty()) null else Pair(tabs, stacks.take(o.optInt("cur")).count { it.isNotEmpty() }.coerceAtMost(tabs.size - 1))
    } catch (_: Exception) { null }
}
