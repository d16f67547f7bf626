/*
 * Decides how well the app's brain cells cover the topic of a free-text question. A manifest is a
 * list of topics, each with match keywords, a cell count, a tier and a strength. It comes either
 * from the builtin list or from parsed JSON. Questions go through topicFor, which picks the
 * best-matching topic. strengthFor and coverageNote turn that pick into a strength word or a
 * user-facing note.
 */
package holdings.metanet.jinbrowser

import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from builtin or fromJson.
 */
class CoverageManifest private constructor(val topics: List<TopicCoverage>) {

    data class TopicCoverage(
        val topic: String,
        val keywords: List<String>,
        val cells: Long,
        val tier: String,
        val strength: String
    )

    /** The builtin manifest - what brains I have. */
    companion object {
        fun builtin(): CoverageManifest = CoverageManifest(BUILTIN_TOPICS)

        private val BUILTIN_TOPICS = listOf(
            TopicCoverage("jin concepts", listOf("brain cell", "hive", "jin dynasty", "what is an agent"), 31, "learned", "fair"),
            TopicCoverage("court governance", listOf("court seat", "cao cao", "founder", "17 seats", "govern"), 70, "learned", "strong"),
            TopicCoverage("identity and claim", listOf("fingerprint", "identity root", "claim", "attest", "device key", "sign-in"), 25, "learned", "fair"),
            TopicCoverage("money and economy", listOf("ubi", "paymail", "mip", "fee", "vsat", "mint", "economy"), 25, "learned", "fair"),
            TopicCoverage("bsv and blockchain", listOf("bsv", "blockchain", "spv", "testnet", "mainnet", "satoshi"), 20, "learned", "fair"),
            TopicCoverage("security and encryption", listOf("encrypt", "white-hat", "secure hardware"), 3, "learned", "thin"),

            TopicCoverage("science news", listOf("nobel", "icecube"), 8, "learned", "thin"),
            TopicCoverage("asian games", listOf("asian games"), 4, "learned", "thin"),

            TopicCoverage("school subjects", listOf("math", "algebra", "science", "history", "reading", "writing", "civics", "computing", "health", "art", "music", "physics", "chemistry", "geography"), 900, "reference", "thin"),

            TopicCoverage("minor planets", listOf("minor planet", "orbital", "asteroid", "semi-major axis", "mpcorb"), 1_080_000, "reference", "strong"),
            TopicCoverage("brand and game trivia", listOf("mcdonald", "nike", "xbox", "halo", "pokemon", "call of duty"), 2_000, "reference", "fair")
        )

        /**
         * Any parse failure, such as malformed JSON, yields an empty manifest instead of throwing,
         * and every question against that manifest is then absent.
         */
        fun fromJson(json: String): CoverageManifest = try {
            val obj = JSONObject(json)
            // A missing or non-array topics field gives zero topics.
            val arr = obj.optJSONArray("topics") ?: JSONArray()
            val topics = mutableListOf<TopicCoverage>()
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped, not counted as unknown topics.
                val t = arr.optJSONObject(i) ?: continue
                val keywords = mutableListOf<String>()
                val kwArr = t.optJSONArray("keywords") ?: JSONArray()
                for (j in 0 until kwArr.length()) {
                    val kw = kwArr.optString(j, "")
                    // Blank keywords are dropped, because an empty string is contained in every
                    // question and would match everything.
                    if (kw.isNotBlank()) keywords.add(kw)
                }
                // Missing fields fall back to topic and tier unknown, zero cells and thin
                // strength.
                topics.add(TopicCoverage(
                    topic = t.optString("topic", "unknown"),
                    keywords = keywords,
                    cells = t.optLong("cells", 0),
                    tier = t.optString("tier", "unknown"),
                    strength = t.optString("strength", "thin")
                ))
            }
            CoverageManifest(topics)
        } catch (_: Exception) { CoverageManifest(emptyList()) }
    }

    /** Find which manifest topic matches a question, if any. */
    fun topicFor(question: String): TopicCoverage? {
        return try {
            val q = question.lowercase()
            // Keywords match as lowercase substrings of the lowercased question, and a topic
            // scores one hit per distinct matching keyword.
            topics.mapNotNull { topic ->
                val hits = topic.keywords.count { q.contains(it.lowercase()) }
                // Only topics with at least one hit compete, so a question that matches nothing
                // returns null.
                if (hits > 0) topic to hits else null
            }.maxWithOrNull(compareBy<Pair<TopicCoverage, Int>> { it.second }.thenBy { it.first.cells })?.first
        } catch (_: Exception) { null }
    }

    /** Strength for a question. Unknown/absent topic = absent. */
    fun strengthFor(question: String): String {
        return try {
            // A question with no matching topic reads as absent.
            topicFor(question)?.strength ?: "absent"
        } catch (_: Exception) { "absent" }
    }

    /** Return a coverage note for absent or non-strong coverage, and null for strong. */
    fun coverageNote(question: String): String? {
        return try {
            val topic = topicFor(question)
            when {
                topic == null -> "I have no brain cells on this topic yet."
                // Strong coverage needs no caveat, so the note is null.
                topic.strength == "strong" -> null
                else -> "My coverage of ${topic.topic} is ${topic.strength} (${topic.cells} cells, ${topic.tier} tier)."
            }
        } catch (_: Exception) { null }
    }
}
