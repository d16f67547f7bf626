package holdings.metanet.jinbrowser

import java.text.Normalizer
import org.json.JSONObject

/**
 * SearchLogic — the pure brain of the search brief, kept free of Android
 * so the whole decision tree is unit-testable.
 *
 * 1. Normalize the query (NFKC, lowercase, {@code %40} back to {@code @}).
 *    A paymail-intent query is opened directly instead of being searched.
 * 2. {@link refused} enforces the safety refusal.
 * 3. {@link local} scores the built-in surfaces; {@link safeRoute} gates
 *    where a hit may navigate.
 */
object SearchLogic {

    /** A searchable item in any surface — the cross-surface result atom. */
    data class Hit(
        val kind: String,           // paymail|app|agent|universe|lesson|theme|web
        val title: String,
        val summary: String,
        val route: String?,         // whitelisted in-app route, or null
        val handle: String?,        // paymail handle
        val url: String?,           // web URL (open-url path)
        val score: Double           // rank score
    )

    enum class Step { EMPTY, OPEN_PAYMAIL, SEARCH, REFUSED }

    private val PAYMAIL = Regex("")
    private val STOP = setOf(
        "the", "and", "for", "with", "from", "that", "this", "are", "was", "how",
        "what", "who", "your", "you"
    )

    private fun norm(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKC)
            .replace(Regex(""), "").lowercase()
            .replace("%40", "@")

    /** The paymail-first decision tree. */
    fun step(rawQuery: String): Step {
        val q = rawQuery.trim()
        if (q.isEmpty()) return Step.EMPTY
        if (refused(q)) return Step.REFUSED
        val n = norm(q)
        return if (PAYMAIL.matches(n) || Regex("").matches(n)) {
            Step.OPEN_PAYMAIL
        } else {
            Step.SEARCH
        }
    }

    /**
     * Anti-scam + weapons refusal gate. The lexicon lives in
     * {@link SearchRefusal}.
     */
    fun refused(query: String): Boolean = SearchRefusal.refused(query)

    fun tokenize(s: String): List<String> =
        norm(s).split(Regex(""))
            .map { it.trim(*charArrayOf()) }
            .filter { it.length > 1 && it !in STOP }

    /** Friendly section label for a surface kind. */
    fun kindLabel(kind: String): String = when (kind) {
        "paymail" -> "Names"
        "app" -> "Apps"
        "agent" -> "Agents"
        "universe" -> "Universes"
        "lesson" -> "School"
        "theme" -> "Themes"
        "web" -> "Web"
        else -> "More"
    }

    fun target(hit: Hit): String? = hit.route ?: hit.url

    private data class Doc(
        val kind: String,
        val title: String,
        val text: String,
        val route: String
    )

    /** Built-in surfaces matched locally. */
    private val LOCAL = listOf(
        Doc("app", "Capsa", "wallet paymail faces send receive money", "capsa"),
        Doc("app", "Social", "chats rooms square messages people", "social"),
        Doc("app", "School", "courses lessons learn exams certificate", "school"),
        Doc("app", "Layers", "build teams layers", "layers"),
        Doc("app", "Nodes", "hive nodes network", "nodes"),
        Doc("app", "Court", "seats board agents founders", "court"),
        Doc("theme", "Themes", "theme colors scenery look jin court porcelain garden star observatory minimal dark", "themes"),
        Doc("app", "Ask the founders", "ask question answer reasoner", ""),
        Doc("app", "Names", "paymail names bsv lookup", "names")
    )

    fun local(query: String): List<Hit> {
        if (refused(query)) return emptyList()
        val toks = tokenize(query).distinct()
        if (toks.isEmpty()) return emptyList()
        return LOCAL.map { d ->
            // Title counted twice so title matches weigh more than text matches.
            val dt = tokenize("${d.title} ${d.title} ${d.text}")
            val score = toks.sumOf { t -> dt.count { it == t || it.startsWith(t) } }.toDouble()
            Hit(d.kind, d.title, d.text.split(*charArrayOf()).take(6).joinToString(" "), d.route, null, null, score)
        }.filter { it.score > 0 }.sortedByDescending { it.score }
    }

    /** Display order of the section headers. */
    val KIND_ORDER = listOf("paymail", "app", "agent", "universe", "theme", "lesson", "web")

    fun grouped(hits: List<Hit>): List<Pair<String, List<Hit>>> =
        hits.groupBy { it.kind }
            .toList()
            .sortedBy { (k, _) -> KIND_ORDER.indexOf(k).let { i -> if (i < 0) 99 else i } }
            .map { (k, v) -> kindLabel(k) to v.sortedByDescending { it.score }.take(6) }

    // ── Route whitelist, so in-app navigation stays on Jin's surfaces. ──

    private val SAFE_ROUTES = setOf(
        "home", "capsa", "social", "school", "layers", "nodes", "court",
        "themes", "", "names", "downloads"
    )
    private val PAYMAIL_ROUTE = Regex("^paymail/[a-z0-9][a-z0-9._+-]{0,63}(@[a-z0-9][a-z0-9.-]{0,62})?$")

    fun safeRoute(r: String?): String? {
        if (r == null) return null
        return if (SAFE_ROUTES.contains(r) || PAYMAIL_ROUTE.matches(r)) r else null
    }

    /**
     * Shape a search reply into hits. Every hit is re-run through
     * {@link refused}, and routes and urls are re-checked against the
     * whitelist / scheme. Malformed items drop rather than throwing.
     */
    fun parse(j: JSONObject?): List<Hit> {
        val arr = j?.optJSONArray("results") ?: return emptyList()
        val out = mutableListOf<Hit>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val hit = Hit(
                kind = o.optString("kind"),
                title = o.optString("title"),
                summary = o.optString("summary"),
                route = safeRoute(o.optString("route").ifEmpty { null }),
                handle = o.optString("handle").ifEmpty { null },
                url = o.optString("url").ifEmpty { null },
                score = o.optDouble("score", 0.0)
            )
            if (hit.title.isBlank()) continue
            // Independent refusal enforcement on the client.
            if (refused("${hit.title} ${hit.summary} ${hit.handle ?: ""} ${hit.url ?: ""}")) continue
            // Openable text must be an in-app route or a plain https url —
            // anything else drops.
            if (hit.url != null && !hit.url.startsWith("https://")) continue
            out.add(hit)
        }
        return out
    }
}
