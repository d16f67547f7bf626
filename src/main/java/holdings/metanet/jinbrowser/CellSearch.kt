/*
 * Ranks the cells in a line-per-cell JSON file against a free-text query, keeping only the best
 * few. The query is tokenized once, then each line is parsed, scored against every token and
 * offered to a fixed-size min-heap that holds the current top results. The heap is drained and
 * sorted best-first at the end. Nothing is shared between calls, so search can be called
 * repeatedly on any file.
 */
package holdings.metanet.jinbrowser

import java.io.File
import java.util.PriorityQueue
import org.json.JSONObject

/**
 * Local, pure-JVM search over a cells JSONL file.
 *
 * Scoring: subject hit = 3.0, claim hit = 1.0, plus a 2.0 bonus when the cell
 * matches two or more distinct query tokens. At most [MAX_SCAN_LINES] lines are read.
 */
object CellSearch {

    private const val SUBJECT_HIT = 3.0
    private const val CLAIM_HIT = 1.0
    private const val MULTI_TOKEN_BONUS = 2.0

    const val MAX_RESULTS = 64
    const val MAX_SCAN_LINES = 200_000

    data class ScoredCell(
        val seq: Long,
        val subject: String,
        val claim: String,
        val source: String,
        val score: Double,
        val verifyMethod: String = "",
        val provenance: String = "",
    )

    val STOPWORDS: Set<String> = setOf(
        "the", "and", "for", "with", "from", "that", "this", "are", "was", "were",
        "has", "have", "had", "will", "would", "can", "not", "but", "you", "your",
        "what", "when", "where", "which", "who", "how", "why", "does",
        "a", "an", "of", "to", "in", "on", "is", "it", "as", "at", "by", "or",
        "be", "we", "they", "he", "she", "his", "her", "its", "our", "their",
    )

    /**
     * Lowercasing happens before the split, so the pattern only needs a-z and 0-9; any other
     * character, including non-ASCII letters, acts as a separator. Tokens shorter than three
     * characters are dropped.
     */
    fun tokenize(text: String): List<String> =
        text.lowercase()
            .split(Regex("[^a-z0-9]+"))
            .filter { it.length >= 3 && it !in STOPWORDS }

    fun search(cellsFile: File, query: String, limit: Int = 8): List<ScoredCell> {
        // Duplicates are removed so that a repeated query word cannot score the same cell twice.
        val tokens = tokenize(query).distinct()
        if (tokens.isEmpty() || limit <= 0) return emptyList()
        if (!cellsFile.isFile) return emptyList()
        // The caller's limit is capped at MAX_RESULTS, so a limit of 500 yields at most 64 cells.
        val cap = limit.coerceAtMost(MAX_RESULTS)

        // min-heap: smallest score on top. Ties break by larger seq on top so beats() evicts it.
        val heap = PriorityQueue<ScoredCell>(cap + 1, compareBy<ScoredCell> { it.score }.thenByDescending { it.seq })

        try {
            cellsFile.bufferedReader().use { br ->
                var scanned = 0
                // Blank and unparseable lines also count toward the scan cap.
                while (scanned < MAX_SCAN_LINES) {
                    val line = br.readLine() ?: break
                    scanned++
                    if (line.isNotBlank()) {
                        // A malformed line is skipped rather than ending the scan.
                        val obj = try { JSONObject(line) } catch (_: Exception) { null }
                        if (obj != null) {
                            val claim = obj.optString("claim", "").trim()
                            // A cell with an empty claim is never returned, even if its subject
                            // would match.
                            if (claim.isNotEmpty()) {
                                val subject = obj.optString("subject", "")
                                val subjectLc = subject.lowercase()
                                val claimLc = claim.lowercase()

                                var s = 0.0
                                var matchedTokens = 0
                                for (t in tokens) {
                                    var hit = false
                                    // Matching is by substring, so the token "sol" hits "solar".
                                    // For the query "solar panels", a cell with subject "Solar
                                    // power" and claim "panels and solar" scores 3+1 for solar
                                    // plus 1 for panels, and the two-token bonus brings it to 7.
                                    if (subjectLc.contains(t)) { s += SUBJECT_HIT; hit = true }
                                    if (claimLc.contains(t)) { s += CLAIM_HIT; hit = true }
                                    if (hit) matchedTokens++
                                }

                                if (matchedTokens > 0) {
                                    if (matchedTokens >= 2) s += MULTI_TOKEN_BONUS
                                    val sc = ScoredCell(
                                        seq = obj.optLong("seq", 0L),
                                        subject = subject,
                                        claim = claim,
                                        source = obj.optString("source", ""),
                                        score = s,
                                        verifyMethod = obj.optString("verifyMethod", ""),
                                        provenance = obj.optString("provenance", ""),
                                    )
                                    // Until the heap is full every match is kept. After that, a
                                    // new cell replaces the current worst only when it beats it,
                                    // so the heap never grows past cap.
                                    if (heap.size < cap) {
                                        heap.add(sc)
                                    } else {
                                        val worst = heap.peek()
                                        if (worst != null && beats(sc, worst)) {
                                            heap.poll()
                                            heap.add(sc)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // degrade silently; empty results are a valid outcome
            return emptyList()
        }

        // Results are sorted by highest score first, with equal scores in ascending seq order.
        return heap.toList().sortedWith(compareByDescending<ScoredCell> { it.score }.thenBy { it.seq })
    }

    /**
     * Ties favour the smaller seq. This matches the heap order, which keeps the larger seq on top
     * as the one to evict.
     */
    private fun beats(cand: ScoredCell, worst: ScoredCell): Boolean =
        cand.score > worst.score || (cand.score == worst.score && cand.seq < worst.seq)
}
