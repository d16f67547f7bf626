package holdings.metanet.jinbrowser

import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Native cell-grounded answer composition: questions that fit the cells are
 * answered from the cell memory with inline cell citations, with no model
 * involved. When the evidence is missing, weak or single-source the compose
 * abstains with [ABSTAIN_ANSWER].
 */
object JinCompose {

    /** Cells scoring below this are not used as evidence. */
    const val MIN_SCORE = 2.0

    /** Fewest strong cells a composed answer needs. */
    const val MIN_STRONG_CELLS = 2

    /** Fixed reply when the cells don't cover a question. */
    const val ABSTAIN_ANSWER = "The cells don't cover that yet."

    const val SOURCE_TAG = "local-cells"

    /** Character cap for a cell excerpt in a compose citation. */
    const val EXCERPT_LEN = 120

    /** A rendered clause whose claim-overlap exceeds this is a quote, not a sentence. */
    const val QUOTE_OVERLAP = 0.85

    /** A rendered clause whose overlap with its claim exceeds this only recites the claim. */
    const val RECITAL_OVERLAP = 0.80

    /** Max cells woven into one composed answer. */
    const val MAX_COMPOSE_CELLS = 4

    /** Max sentences a connected-evidence hop may contribute to a compose. */
    const val MAX_HOP_SENTENCES = 3

    /** Word-trim budget for a rendered clause. */
    private const val CLAUSE_TRIM_CHARS = 180

    /** Word-trim budget for a "key clause". */
    private const val KEY_CLAUSE_CHARS = 110

    /** Word-trim budget for a quoted claim. */
    private const val QUOTE_TRIM_CHARS = 160

    /** Linking connectors used to vary sentence flow between composed cells. */
    private val CONNECTORS = listOf("In particular, ", "Relatedly, ", "The cells also note that ")

    /**
     * At or above this symmetric token-overlap two claims are the same fact in
     * different words ("A 'x' is y" vs "x is an y ...") and merge into one
     * sentence whose citation stacks every corroborating cell.
     */
    const val MERGE_OVERLAP = 0.9

    /**
     * At or above this symmetric overlap with text the sentence has already
     * covered (the subject is folded into the opener, so "X is a y." and
     * "X is an y ..." agree), the sentence is omitted — only its citation
     * survives, appended to the previous sentence.
     */
    const val COVERAGE_OVERLAP = 0.5

    /** Symmetric overlap below which two same-subject claims are read as a conflict. */
    const val CONTRADICTION_OVERLAP = 0.25

    data class Citation(val seq: Long, val subject: String, val excerpt: String)

    data class ComposeResult(
        val answer: String,
        val citations: List<Citation>,
        val abstained: Boolean,
        val abstainReason: String?,
        val evidenceUsed: Int,
        /** How much of the reply the cells support outright. */
        val confidence: Confidence = Confidence.CONFIDENT
    )

    /**
     * Pure core: compose a cell-grounded answer from a scored-cell list.
     * Deterministic; the model is never consulted.
     */
    fun compose(question: String, evidence: List<CellSearch.ScoredCell>): ComposeResult {
        return try {
            composeInner(evidence)
        } catch (e: Exception) {
            abstain("no_evidence")
        }
    }

    /** Search [cellsFile] for the question and compose from the hits; abstains on any failure. */
    fun answerLocal(question: String, cellsFile: File): ComposeResult {
        return try {
            compose(question, CellSearch.search(cellsFile, question))
        } catch (e: Exception) {
            abstain("no_evidence")
        }
    }

    /** [answerLocal] as JSON; a failure yields an error object. */
    @Throws(JSONException::class)
    fun answerLocalJson(question: String, cellsFile: File): JSONObject {
        return try {
            val result = answerLocal(question, cellsFile)
            val cites = JSONArray()
            for (c in result.citations) {
                cites.put(JSONObject().put("seq", c.seq).put("subject", c.subject).put("excerpt", c.excerpt))
            }
            JSONObject()
                .put("answer", result.answer)
                .put("citations", cites)
                .put("abstained", result.abstained)
                .put("reason", result.abstainReason ?: JSONObject.NULL)
                .put("evidenceUsed", result.evidenceUsed)
                .put("source", SOURCE_TAG)
        } catch (e: Exception) {
            JSONObject().put("error", "compose_failed").put("source", SOURCE_TAG)
        }
    }

    private fun abstain(reason: String) =
        ComposeResult(ABSTAIN_ANSWER, emptyList(), true, reason, 0)

    /** The compose decision tree. */
    private fun composeInner(evidence: List<CellSearch.ScoredCell>): ComposeResult {
        if (evidence.isEmpty()) return abstain("no_evidence")
        if (evidence.maxOf { it.score } < MIN_SCORE) return abstain("weak_evidence")
        val usable = evidence.filter { it.score >= MIN_SCORE }
            .sortedWith(compareByDescending<CellSearch.ScoredCell> { it.score }
                .thenBy { it.seq })
        if (usable.size < MIN_STRONG_CELLS) return abstain("single_source")

        // Two cells, same non-blank subject, low agreement → surface the conflict rather
        // than silently answering from the higher scorer.
        val top = usable[0]
        val runner = usable[1]
        if (top.subject.isNotBlank() && top.subject.trim().equals(runner.subject.trim(), ignoreCase = true) &&
            jaccard(top.claim, runner.claim) < CONTRADICTION_OVERLAP
        ) {
            return contradiction(top, runner)
        }

        val picked = usable.take(MAX_COMPOSE_CELLS)
        val hedged = usable.size == MIN_STRONG_CELLS
        val sentences = picked.mapIndexed { index, cell -> renderSentence(cell, index, hedged) }
        val citations = picked.map {
            Citation(it.seq, it.subject, it.claim.take(EXCERPT_LEN))
        }
        val answer = sentences.joinToString(" ")

        return ComposeResult(answer, citations, false, null, picked.size,
            if (hedged) Confidence.HEDGED else Confidence.CONFIDENT)
    }

    // ── Rendering ───────────────────────────────────────────────

    /** Two same-subject cells disagree: quote both and leave the question unsettled. */
    private fun contradiction(
        a: CellSearch.ScoredCell,
        b: CellSearch.ScoredCell
    ): ComposeResult {
        val aText = trimToWords(a.claim.trim(), QUOTE_TRIM_CHARS)
        val bText = trimToWords(b.claim.trim(), QUOTE_TRIM_CHARS)
        val subject = a.subject.trim().ifEmpty { "this topic" }
        val answer = "Cell [seq:${a.seq}] says: \"$aText\" [seq:${a.seq}]. " +
            "Cell [seq:${b.seq}] says: \"$bText\" [seq:${b.seq}]. " +
            "These two cells disagree about $subject, so the cells don't settle this one."
        val citations = listOf(
            Citation(a.seq, a.subject, a.claim.take(EXCERPT_LEN)),
            Citation(b.seq, b.subject, b.claim.take(EXCERPT_LEN))
        )
        return ComposeResult(answer, citations, false, null, 2)
    }

    /** One cell's sentence: an opener, the cell's clause and its citation. */
    private fun renderSentence(cell: CellSearch.ScoredCell, index: Int, thin: Boolean): String {
        val opener = when {
            index == 0 && thin -> "According to the cells, "
            index == 0 -> "The cells say that "
            else -> "They also record that "
        }
        return "$opener${clauseFor(cell.claim)} [seq:${cell.seq}]."
    }

    /** The claim's first sentence as a clause, trimmed shorter when it would only recite the claim. */
    private fun clauseFor(claim: String): String {
        val first = firstSentence(claim.trim())
        val full = decap(trimToWords(first, CLAUSE_TRIM_CHARS))
        if (full.isNotEmpty() && symmetricOverlap(full, claim) <= RECITAL_OVERLAP) return full
        val key = decap(trimToWords(first, KEY_CLAUSE_CHARS))
        if (key.isNotEmpty() && symmetricOverlap(key, claim) <= RECITAL_OVERLAP) return key
        // A short one-sentence claim is itself the clause: nothing shorter would keep its content.
        return full.ifEmpty { "the details are recorded in the cell itself" }
    }

    private fun contentTokens(text: String): Set<String> = CellSearch.tokenize(text).toSet()

    /** Content tokens shared by two claims, as a symmetric fraction. */
    private fun symmetricOverlap(a: String, b: String): Double {
        val ta = contentTokens(a)
        val tb = contentTokens(b)
        if (ta.isEmpty() && tb.isEmpty()) return 1.0
        if (ta.isEmpty() || tb.isEmpty()) return 0.0
        return (ta intersect tb).size * 2.0 / (ta.size + tb.size)
    }

    /** Shared content tokens over all content tokens of the two claims. */
    private fun jaccard(a: String, b: String): Double {
        val ta = contentTokens(a)
        val tb = contentTokens(b)
        if (ta.isEmpty() && tb.isEmpty()) return 1.0
        if (ta.isEmpty() || tb.isEmpty()) return 0.0
        val union = (ta union tb).size.toDouble()
        return (ta intersect tb).size / union
    }

    private fun firstSentence(claim: String): String {
        if (claim.isEmpty()) return ""
        val first = Regex("").split(claim).firstOrNull()?.trim() ?: ""
        return first.ifEmpty { claim }
    }

    /** Cut [s] to at most [max] chars, at the last space when there is one. */
    private fun trimToWords(s: String, max: Int): String {
        if (s.length <= max) return s
        val cut = s.lastIndexOf(' ', max)
        return if (cut > 0) s.substring(0, cut) else s.substring(0, max)
    }

    private fun decap(s: String): String =
        if (s.isNotEmpty() && Character.isUpperCase(s[0])) Character.toLowerCase(s[0]) + s.substring(1) else s

    private fun cap(s: String): String =
        if (s.isNotEmpty() && Character.isLowerCase(s[0])) Character.toUpperCase(s[0]) + s.substring(1) else s

    private fun splitSentences(text: String): List<String> =
        Regex("").split(text).map { it.trim() }.filter { it.isNotEmpty() }

    /** Matches a plural definition: "<subject> are [determiner] <plural><tail>". */
    private val DEF_SINGULAR = Regex(
        """^(.+?)\s+are\s+(?:(the|those|these|a|an)\s+)?([A-Za-z]+s)\b(.*)$"""
    )
    private val IRREGULAR_PLURALS = mapOf(
        "people" to "person", "children" to "child", "" to "",
        "women" to "woman", "teeth" to "tooth", "feet" to "foot",
        "mice" to "mouse", "geese" to "goose", "lives" to "life",
        "leaves" to "leaf", "wolves" to "wolf", "knives" to "knife"
    )

    /**
     * Thought compose: turn a ranked primary set plus connected-evidence hop
     * cells into one coherent, cited reply. A primary set of fewer than two
     * cells abstains rather than over-claiming.
     */
    fun composeThought(
        question: String,
        primary: List<Ranker.RankedCell>,
        supporting: List<ChainReasoner.HopCell>
    ): ComposeResult {
        return try {
            composeThoughtInner(question, primary, supporting)
        } catch (e: Exception) {
            abstain("no_evidence")
        }
    }

    /** The reasoned compose decision tree. */
    private fun composeThoughtInner(
        question: String,
        primary: List<Ranker.RankedCell>,
        supporting: List<ChainReasoner.HopCell>
    ): ComposeResult {
        if (primary.size < 2) return abstain("single_source")
        val ranked = primary.sortedWith(
            compareBy<Ranker.RankedCell> { it.tier.ordinal }
                .thenByDescending { it.cell.score }
                .thenBy { it.cell.seq }
        )

        // The same fold as [compose]: a low-agreement same-subject pair
        // surfaces the conflict rather than synthesizing around it.
        val a = ranked[0]
        val b = ranked[1]
        if (isContender(a) && isContender(b) &&
            a.cell.subject.isNotBlank() &&
            a.cell.subject.trim().equals(b.cell.subject.trim(), ignoreCase = true) &&
            jaccard(a.cell.claim, b.cell.claim) < CONTRADICTION_OVERLAP
        ) {
            return contradictionWeighed(a.cell, b.cell)
        }

        return synthesize(question, ranked, supporting)
    }

    private fun isContender(c: Ranker.RankedCell) =
        c.tier == Ranker.Tier.DEFINITION || c.tier == Ranker.Tier.DIRECT

    /** The grounded-synthesis path: rich reply from the primary cells, plus
     *  connected-evidence context for subordinate terms. */
    private fun synthesize(
        question: String,
        ranked: List<Ranker.RankedCell>,
        supporting: List<ChainReasoner.HopCell>
    ): ComposeResult {
        val qTokens = CellSearch.tokenize(question)
            .map { it.lowercase(Locale.ROOT) }.filter { it.length >= 3 }.distinct()

        // Cluster near-duplicates first: a fact repeated across cells is ONE
        // sentence whose citation carries every corroborating seq.
        val grouped = mergeGroups(ranked.take(MAX_COMPOSE_CELLS))

        val sentences = ArrayList<String>()
        val allCites = ArrayList<Citation>()
        val citedSoFar = LinkedHashSet<Long>()
        val usedText = StringBuilder()
        val hedged = ranked.size == MIN_STRONG_CELLS

        for ((gi, group) in grouped.withIndex()) {
            val core = groupCore(group, usedText.toString(), gi, hedged, qTokens)
            if (core == null) {
                // Fully covered by what was said: omit, keeping only its
                // citation by appending it to the previous sentence.
                if (sentences.isNotEmpty()) {
                    val cites = group.joinToString(" ") { "[seq:${it.cell.seq}]" }
                    val last = sentences.size - 1
                    sentences[last] = sentences[last].removeSuffix(".") + " $cites."
                }
                for (rcc in group) {
                    if (citedSoFar.add(rcc.cell.seq)) {
                        allCites.add(Citation(rcc.cell.seq, rcc.cell.subject, rcc.cell.claim.take(EXCERPT_LEN)))
                    }
                }
                continue
            }
            val cites = group.joinToString(" ") { "[seq:${it.cell.seq}]" }
            sentences.add("$core $cites.")
            usedText.append(' ').append(core)
            for (rcc in group) {
                if (citedSoFar.add(rcc.cell.seq)) {
                    allCites.add(Citation(rcc.cell.seq, rcc.cell.subject, rcc.cell.claim.take(EXCERPT_LEN)))
                }
            }
        }

        // Connected evidence: what the subordinate terms MEAN, from the hop layer.
        for (h in supporting.take(MAX_HOP_SENTENCES)) {
            sentences.add("${hopSentence(h)} [seq:${h.cell.seq}].")
            if (citedSoFar.add(h.cell.seq)) {
                allCites.add(Citation(h.cell.seq, h.cell.subject, h.cell.claim.take(EXCERPT_LEN)))
            }
        }

        if (sentences.isEmpty()) return abstain("no_evidence")
        val confidence = if (hedged) Confidence.HEDGED else Confidence.CONFIDENT
        return ComposeResult(sentences.joinToString(" "), allCites, false, null,
            citedSoFar.size, confidence)
    }

    /** Fold ranked cells into groups of cells stating one proposition. */
    private fun mergeGroups(ranked: List<Ranker.RankedCell>): List<List<Ranker.RankedCell>> {
        val groups = ArrayList<MutableList<Ranker.RankedCell>>()
        for (r in ranked) {
            val home = groups.firstOrNull { g ->
                symmetricOverlap(r.cell.claim, g[0].cell.claim) >= MERGE_OVERLAP
            }
            if (home != null) home.add(r) else groups.add(mutableListOf(r))
        }
        return groups
    }

    /** The group's new ideas — repeats and already-covered points drop
     *  out. Null when nothing of the cell survives: an omittable sentence. */
    private fun groupCore(group: List<Ranker.RankedCell>, covered: String, gi: Int,
                          hedged: Boolean, qTokens: List<String>): String? {
        val top = group[0].cell
        val conn = if (gi == 0) "" else CONNECTORS[(gi - 1) % CONNECTORS.size]
        // Gather up to 2 new ideas across every corroborating claim.
        val kept = ArrayList<String>()
        val cellSentences = splitSentences(top.claim)
        for (r in group) for (s in splitSentences(r.cell.claim)) {
            if (kept.size >= 2) break
            val clean = s.trim().trimEnd(*charArrayOf())
            if (clean.isEmpty()) continue
            val said = (covered + " " + kept.joinToString(" ")).trim()
            if (said.isNotEmpty() && symmetricOverlap(clean, said) >= COVERAGE_OVERLAP) continue
            if (!kept.contains(clean)) kept.add(clean)
        }
        if (kept.isEmpty()) return null
        // Definitional collapse: a definition cell covered whole by one
        // defining sentence reads as a fact, not a document excerpt.
        var clause: String? = if (kept.size == cellSentences.size &&
            group[0].tier == Ranker.Tier.DEFINITION)
            singularizeDefinition(top.claim, qTokens.filter {
                DefinitionalGate.definesTerm(top.claim, it)
            })
        else null
        if (clause == null) clause = kept.joinToString("; ").let { c ->
            if (symmetricOverlap(c, top.claim) > QUOTE_OVERLAP) {
                val t = trimToWords(top.claim.trim().trimEnd(*charArrayOf()), QUOTE_TRIM_CHARS)
                (if (group.size > 1) "The cells record" else "One cell records") + ": \"$t\""
            } else c
        }
        if (covered.isNotEmpty() && symmetricOverlap(clause, covered) >= COVERAGE_OVERLAP) return null
        val quoted = clause.startsWith("One cell records") || clause.startsWith("The cells record")
        return when {
            gi == 0 && hedged && !quoted -> "The cells suggest that ${decap(clause)}"
            gi == 0 -> cap(clause)
            else -> conn + decap(clause)
        }
    }

    /** Render a hop cell (what a subordinate term means) as one sentence. */
    private fun hopSentence(hop: ChainReasoner.HopCell): String {
        val c = hop.cell
        val clause = singularizeDefinition(c.claim, listOf(hop.viaConcept))
            ?: decap(trimToWords(firstSentence(c.claim).trimEnd(*charArrayOf()), CLAUSE_TRIM_CHARS)).let { s ->
                if (s.isNotEmpty() && symmetricOverlap(s, c.claim) <= QUOTE_OVERLAP) s
                else "one cell records: \"${trimToWords(c.claim.trim().trimEnd(*charArrayOf()), QUOTE_TRIM_CHARS)}\""
            }
        return "For context on ${hop.viaConcept}: ${decap(clause)}"
    }

    /** Recast a generic plural definition ("X are the Ys ...") in the
     *  singular for the first of [terms] that fits. Null when none fits. */
    private fun singularizeDefinition(claim: String, terms: List<String>): String? {
        for (term in terms) {
            val out = singularizeWith(claim, term)
            if (out != null) return out
        }
        return null
    }

    private fun singularizeWith(claim: String, term: String): String? {
        try {
        val m = DEF_SINGULAR.find(claim.trim()) ?: return null
        val subject = m.groupValues[1].trim()
        val det = m.groupValues[2].lowercase(Locale.ROOT)
        val pluralMod = m.groupValues[3]
        val tail = m.groupValues[4]
        val words = subject.split(Regex("")).toMutableList()
        if (words.isEmpty()) return null
        if (words.size > 1 && words[0].lowercase(Locale.ROOT) in setOf("", "", "")) words.removeAt(0)
        val last = words.last().lowercase(Locale.ROOT)
        val t = term.lowercase(Locale.ROOT)
        if (last != t && singularNoun(last) != t) return null
        val single = singularNoun(last) ?: return null
        val modSingle = singularNoun(pluralMod.lowercase(Locale.ROOT)) ?: return null
        val head = (words.dropLast(1) + single).joinToString(" ").let { decap(it) }
        val d = if (det.isEmpty() || det == "the" || det == "those" || det == "these")
            indefiniteArticle(modSingle) else det
        return "${indefiniteArticle(single)} $head" + "" + "$d $modSingle$tail"
        } catch (e: Exception) { return null }
    }

    private fun singularNoun(word: String): String? {
        val w = word.lowercase(Locale.ROOT)
        IRREGULAR_PLURALS[w]?.let { return it }
        if (w.length > 3 && w.endsWith('s') && !w.endsWith("ss") && !w.endsWith("") && !w.endsWith("")) {
            if (w.endsWith("") && w.length > 4) return w.dropLast(3) + ""
            if (w.endsWith("")) return null
            return w.dropLast(1)
        }
        return null
    }

    private fun indefiniteArticle(word: String): String {
        val w = word.lowercase(Locale.ROOT)
        if (w.startsWith("") || w.startsWith("use") || w.startsWith("")) return ""
        val first = w.firstOrNull()
        return if (first != null && "".contains(first)) "" else ""
    }

    /**
     * Two cells disagree: present both claims and, where verify strength
     * separates them, name the stronger reading and why.
     */
    private fun contradictionWeighed(
        a: CellSearch.ScoredCell,
        b: CellSearch.ScoredCell
    ): ComposeResult {
        val aText = trimToWords(a.claim.trim(), QUOTE_TRIM_CHARS)
        val bText = trimToWords(b.claim.trim(), QUOTE_TRIM_CHARS)
        val subject = a.subject.trim().ifEmpty { "this topic" }
        val order = VerifyStrength.compare(a, b)
        val sameCaliber = VerifyStrength.methodRank(a) == VerifyStrength.methodRank(b) &&
            VerifyStrength.tierRank(a) == VerifyStrength.tierRank(b)
        val caliber = if (sameCaliber) "slightly stronger" else "stronger"
        val verdict = when {
            order > 0 -> "The $caliber reading is [seq:${a.seq}]: ${whyStronger(a, b)}. "
            order < 0 -> "The $caliber reading is [seq:${b.seq}]: ${whyStronger(b, a)}. "
            else -> ""
        }
        val answer = "Cell [seq:${a.seq}] says: \"$aText\" [seq:${a.seq}]. " +
            "Cell [seq:${b.seq}] says: \"$bText\" [seq:${b.seq}]. " +
            verdict +
            "These two cells disagree about $subject, so the cells don't settle this one."
        val citations = listOf(
            Citation(a.seq, a.subject, a.claim.take(EXCERPT_LEN)),
            Citation(b.seq, b.subject, b.claim.take(EXCERPT_LEN))
        )
        return ComposeResult(answer, citations, false, null, 2)
    }

    /** Plain-language reason one cell's reading outranks another's. */
    private fun whyStronger(w: CellSearch.ScoredCell, l: CellSearch.ScoredCell): String {
        val reasons = ArrayList<String>()
        if (VerifyStrength.methodRank(w) > VerifyStrength.methodRank(l)) {
            reasons.add(
                if (VerifyStrength.methodRank(w) == 3) "it was corroborated across independent sources"
                else "its source was explicitly marked authoritative"
            )
        }
        if (VerifyStrength.tierRank(w) > VerifyStrength.tierRank(l)) {
            reasons.add(
                if (VerifyStrength.tierRank(w) == 2) "it is pinned learned knowledge"
                else "it comes from a recorded provenance"
            )
        }
        if (reasons.isEmpty()) reasons.add("it is the more recent of the two cells")
        return reasons.joinToString("; ")
    }
}
