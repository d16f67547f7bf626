package holdings.metanet.jinbrowser

import kotlin.math.min
import org.json.JSONObject

/**
 * The learn loop: when local wisom+ can't answer, gather evidence, verify it, write the
 * survivors into the local brain, then answer again from memory.
 *
 * This is a wrapper around the think loop (ThinkLoop). It adds the step BEFORE the second ask:
 * gather candidate evidence (web pages through WebGather, peer cells, the user's own words),
 * verify it through an explicit anti-fabrication gate, and store the survivors in the
 * [LocalCourt] with provenance "learned:<source>" — labeled and attributable, never passed off
 * as the user's own knowledge. Then the question is asked again and answered from memory.
 *
 * THE HONESTY CONTRACT:
 *  - A claim is accepted when a SECOND independent provenance corroborates it.
 *  - Single provenance is only ever accepted when the caller EXPLICITLY marks it
 *    authoritative via `authoritativeProvenance`; the cell is still labeled "learned:". A web
 *    provenance can never be marked authoritative: it may corroborate, never substitute.
 *  - Duplicates are skipped, within a run by claim text and across runs by content hash, so
 *    re-asking the same gap never piles up copies of the same cell.
 *  - A failure DEGRADES honestly: the work log says what was tried, where it failed, and what
 *    would unblock it. The loop never invents.
 *
 * Web fetching is blocking: call [learn] off the main thread.
 */
object LearnLoop {

    /** Where the candidate evidence comes from. Each provenance is its own independent voice. */
    sealed class Evidence {
        /** web gather: fetch these urls; each page's host is one provenance. */
        data class Web(
            val urls: List<String>,
            val fetcher: WebGather.Fetcher = WebGather.UrlFetcher(),
            val gate: WebGather.NetworkGate = WebGather.NetworkGate.deny(
                "no network gate supplied -- pass WebGatherAndroid(context) in production"
            ),
            val policy: WebGather.Policy = WebGather.Policy()
        ) : Evidence()

        /** peer cells the caller already has in hand. */
        data class Peer(val cells: List<CellSearch.ScoredCell>, val nodeId: String) : Evidence()

        /** the user's own words — his notes, a pasted document; he is a real voice. */
        data class UserText(val text: String, val label: String = "note") : Evidence()
    }

    /** A claim dropped by the gate, with the reason — the drop is part of the honest log. */
    private data class RejectedClaim(val text: String, val provenance: String, val reason: String)

    data class Result(
        val learned: Boolean,
        /** true when the first ask already answered and NOTHING was gathered or written. */
        val alreadyKnown: Boolean,
        val question: String,
        val cellsBuilt: Int,
        /** the answer from memory (the first ask when already known, otherwise the re-ask); null when there is none. */
        val answer: ThinkLoop.Answer?,
        val workLog: List<String>,
        val failureReason: String?
    )

    // ── candidate + internal types ────────────────────────────────────────────────────────────────

    /** Terms that signal grammar/framing, not the subject. */
    private val STOPWORDS = setOf(
        "about", "after", "again", "against", "also", "among", "another", "around", "because",
        "before", "behind", "being", "below", "between", "beyond", "both", "came", "come",
        "could", "does", "doing", "down", "during", "each", "eight", "either", "enough", "every",
        "five", "four", "from", "further", "here", "into", "itself", "just", "like", "make",
        "many", "might", "more", "most", "much", "must", "nine", "only", "other", "over",
        "said", "same", "seven", "should", "since", "some", "such", "than", "that", "their",
        "them", "then", "there", "these", "they", "this", "those", "three", "through", "under",
        "until", "very", "want", "well", "were", "what", "when", "where", "which", "while",
        "whom", "whose", "will", "with", "within", "without", "would", "your"
    )

    /** A sentence that survived the question-shape filter, ready for cross-verification. */
    private data class Candidate(
        val text: String,
        val provenance: String,
        val keyTerms: List<String>,
        /** source rank: 0 user, 1 peer, 2 web; the lowest tier is built first. */
        val tier: Int,
        val sourceUrl: String? = null // set for Web provenance so it can be attached as the cell's sourceUrl
    )

    /**
     * A claim that survived the gate: another independent provenance corroborates it, OR the caller
     * marked its (non-web) provenance authoritative for this gap.
     */
    private data class VerifiedClaim(
        val text: String,
        val provenance: String,
        val method: String,
        val tier: Int,
        val sourceUrl: String? = null // set for Web provenance
    )

    // ── the loop ──────────────────────────────────────────────────────────────────────────────────

    /**
     * Ask local wisom+; if it can't answer, learn from the supplied [evidence] sources, verify
     * across independent provenances, write survivors into the local brain as cell JSONs, and
     * re-ask once so the answer comes from memory. See the class header for the honesty contract.
     *
     * [authoritativeProvenance]: candidates whose provenance equals this value may be written
     * without independent corroboration — the caller's explicit "his word settles it" marker.
     * A web provenance is never accepted as authoritative.
     */
    fun learn(
        question: String,
        evidence: List<Evidence>,
        court: LocalCourt,
        shard: CellShard,
        authoritativeProvenance: String? = null
    ): Result {
        val log = mutableListOf<String>()
        return try {
            // The question is trimmed before any check, so one made only of spaces ends as
            // "empty_question". The Result still carries the untrimmed text.
            learnInner(question.trim(), evidence, court, shard, authoritativeProvenance, log)
        } catch (e: Exception) {
            // Any exception ends the run here with cellsBuilt 0. Cells already passed to
            // court.store before the throw stay stored, even though the count says none were
            // built.
            log.add("learn loop failed: ${e.message ?: e.javaClass.simpleName}")
            Result(false, false, question, 0, null, log, "learn_failed")
        }
    }

    private fun learnInner(
        question: String,
        evidence: List<Evidence>,
        court: LocalCourt,
        shard: CellShard,
        authoritativeProvenance: String?,
        log: MutableList<String>
    ): Result {
        if (question.isEmpty()) {
            log.add("empty question: nothing to learn")
            return Result(false, false, question, 0, null, log, "empty_question")
        }

        // Already known? Then we learned nothing — say so and gather nothing.
        val first = ThinkLoop.ask(question, shard)
        // When the first ask answers, no evidence is read and no web page is fetched. Gathering
        // only starts after this check.
        if (!first.abstained) {
            log.add("already known: answered from memory with ${first.citations.size} citations, no re-learning")
            return Result(false, true, question, 0, first, log, null)
        }
        log.add("think loop abstained (reason=${first.reason}): firing the learn loop")

        val gapTerms = CellSearch.tokenize(question).distinct()
        if (gapTerms.isEmpty()) {
            log.add("no content terms in the question: nothing identifiable to learn")
            return Result(false, false, question, 0, null, log, "no_gap_terms")
        }
        log.add("gap terms: ${gapTerms.joinToString(", ")}")

        // GATE 1 of 2: gather candidates the question can use (see qualifies() for the exact bar).
        val candidates = gather(evidence, question, gapTerms, log)
        if (candidates.isEmpty()) {
            log.add("no usable candidates gathered")
            log.add(unblockHint())
            return Result(false, false, question, 0, null, log, "no_candidates")
        }

        // GATE 2 of 2: verify across independent provenances (or authoritative provenance).
        val verdict = verifyCandidates(candidates, authoritativeProvenance, log)
        log.add("verified: ${verdict.verified.size}, rejected: ${verdict.rejected.size}")
        for (r in verdict.rejected) {
            log.add("rejected [${r.provenance}]: ${r.reason}")
        }
        if (verdict.verified.isEmpty()) {
            log.add(unblockHint())
            return Result(false, false, question, 0, null, log, "nothing_verified")
        }

        // BUILD: verified claims become cells in the local brain, provenance "learned:<src>".
        // Within-run dedup is keyed on claim text alone: the best (lowest) tier builds the cell
        // and a later sibling with the same claim text is skipped, whatever its source url.
        var built = 0
        val alreadyBuiltClaims = HashMap<String, Int>() // normalized claimText → tier
        for (v in verdict.verified.sortedBy { it.tier }) { // best (lowest) tier built first
            val subject = subjectFor(v.text, question, gapTerms)
            // The claim is cut to 2000 chars before it is used as the dedup key, the stored claim
            // and the hash input. Two claims that differ only after that point count as the same
            // claim.
            val normalizedClaim = v.text.trim().take(2000)
            // Skip any claim whose text an earlier, higher-or-equal voice already built.
            val existingTier = alreadyBuiltClaims[normalizedClaim]
            // The loop runs in ascending tier order, so a repeat always has an equal or higher
            // tier than the cell already built. Every repeat of the same text is therefore
            // skipped.
            if (existingTier != null && existingTier <= v.tier) {
                log.add("duplicate claim skipped: already built from a higher-or-equal voice (tier $existingTier)")
                continue
            }
            val provenance = "learned:${v.provenance}"
            val body = P2pProtocol.phoneCellBody(subject, normalizedClaim, provenance)
            // The hash is taken over the body built from subject, claim and provenance. The same
            // claim under another provenance gives a different body, so only an identical body is
            // caught across runs.
            val contentHash = P2pProtocol.contentHashBody(body)
            if (court.hasContentHash(contentHash)) {
                // Already held locally (e.g. from an earlier run): skip, never duplicate.
                log.add("duplicate skipped (already held): $subject")
                continue
            }
            val json = JSONObject()
                .put("subject", subject)
                .put("claim", normalizedClaim)
                .put("source", provenance)             // "learned:<source>"
                .put("provenance", "learned")          // honest label: a machine-learned cell
                .put("kind", "learned-brain")
                .put("contentHash", contentHash)
                .put("verifyMethod", v.method)         // how it was verified ("cross-source" | "authoritative")
            // Only web-sourced claims carry a sourceUrl; peer/user cells omit it entirely.
            if (v.sourceUrl != null) json.put("sourceUrl", v.sourceUrl)
            court.store(json)
            // The claim is recorded only after court.store returns. A claim skipped by the
            // content-hash check is not recorded, so a later sibling with the same text is checked
            // against the court again.
            alreadyBuiltClaims[normalizedClaim] = v.tier
            built++
            log.add("built cell [$subject] via ${v.method}")
        }

        // Fewer than two built cells stops here without a re-ask. This includes a lone
        // authoritative claim, or a run where every claim was a duplicate. Cells stored in this
        // run stay in the court.
        if (built < 2) {
            log.add("single_voice: only $built cell(s) built \u2014 the council needs another independent voice before this becomes an answer")
            log.add(unblockHint())
            return Result(false, false, question, built, null, log, "single_voice")
        }

        // RE-ASK: the answer should now come from memory, with citations to the cells just built.
        val second = ThinkLoop.ask(question, shard)
        return if (second.abstained) {
            log.add("answer_still_abstains after building $built cells (reason=${second.reason}): " +
                    "built cells did not survive the council's own bar")
            log.add(unblockHint())
            Result(false, false, question, built, null, log, "answer_still_abstains")
        } else {
            log.add("learned $built cells; repeat ask answers from memory with " +
                    "${second.citations.size} citations")
            Result(true, false, question, built, second, log, null)
        }
    }

    // ── gather: candidate evidence that actually addresses the gap ────────────────────────────────

    private fun gather(evidence: List<Evidence>, question: String,
                       gapTerms: List<String>, log: MutableList<String>): List<Candidate> {
        val out = mutableListOf<Candidate>()
        var dropped = 0

        fun acceptSentence(sentence: String, provenance: String, tier: Int, sourceUrl: String? = null) {
            if (qualifies(sentence, question, gapTerms)) {
                out.add(Candidate(sentence, provenance, keyTermsOf(sentence), tier, sourceUrl))
            } else {
                dropped++
            }
        }

        for (src in evidence) when (src) {
            is Evidence.UserText -> {
                val provenance = "user:${src.label}"
                for (s in splitSentences(src.text)) acceptSentence(s, provenance, tier = 0)
                log.add("gathered from $provenance")
            }
            is Evidence.Peer -> {
                val provenance = "p2p:${src.nodeId}"
                for (cell in src.cells) {
                    val claim = cell.claim.trim()
                    // Peer claims are taken whole, not split into sentences, and carry no
                    // sourceUrl.
                    if (claim.length >= 12 && qualifies(claim, question, gapTerms)) {
                        out.add(Candidate(claim, provenance, keyTermsOf(claim), tier = 1))
                    } else {
                        dropped++
                    }
                }
                log.add("gathered ${src.cells.size} peer cells from $provenance")
            }
            is Evidence.Web -> {
                val docs = WebGather.gather(src.urls, src.fetcher, src.gate, src.policy, log)
                for (doc in docs) {
                    // Provenance is the host, so two pages on the same host are one voice. They
                    // can never corroborate each other.
                    val provenance = "web:${doc.host}"
                    for (s in splitSentences(doc.text)) acceptSentence(s, provenance, tier = 2, sourceUrl = doc.url)
                    log.add("gathered web page ${doc.host}: ${doc.text.length} readable chars")
                }
            }
        }
        log.add("candidates: ${out.size} kept, $dropped dropped (too thin or off-question)")
        return out
    }

    /**
     * The bar a candidate must clear to even become a claim: it is a real sentence (≥12 chars
     * after trimming) AND, depending on question SHAPE, it addresses this gap —
     *   - a definitional question           → it DEFINES one of the gap terms ([DefinitionalGate.definesTerm])
     *   - anything else                     → it contains at least two gap terms (or all, if fewer).
     * Only gap terms of 3+ chars count. [verifyCandidates] keeps its own ≥3-key-term gate besides.
     */
    private fun qualifies(sentence: String, question: String, gapTerms: List<String>): Boolean {
        val s = sentence.trim()
        // For example, "It is." (6 chars) is dropped as too thin.
        if (s.length < 12) return false
        val terms = gapTerms.filter { it.length >= 3 }
        if (terms.isEmpty()) return false
        if (DefinitionalGate.isDefinitionalQuestion(question)) {
            return terms.any { DefinitionalGate.definesTerm(s, it) }
        }
        val lower = " ${s.lowercase()} "
        // This is a plain substring test, so a gap term also counts inside a longer word.
        val hits = terms.count { lower.contains(it) }
        // With three or more gap terms, two must appear. With exactly one, that one is enough.
        return hits >= min(2, terms.size)
    }

    /**
     * The text is split after ".", "!" or "?" when whitespace follows. "e.g. this" therefore
     * becomes two sentences, while "3.5" stays whole.
     */
    private fun splitSentences(text: String): List<String> =
        text.split(Regex("(?<=[.!?])\\s+")).map { it.trim() }.filter { it.isNotEmpty() }

    /** Lowercase words of 4+ chars, possessive "'s" stripped, minus stopwords. */
    private fun contentTerms(s: String): List<String> =
        Regex("[a-z0-9][a-z0-9'-]*").findAll(s.lowercase())
            .map { it.value.replace(Regex("'s$"), "") }
            .filter { it.length >= 4 && it !in STOPWORDS }
            .toList()

    /** A candidate's top distinct key terms by frequency — its footprint for cross-verification. */
    private fun keyTermsOf(sentence: String, n: Int = 6): List<String> {
        val counts = linkedMapOf<String, Int>()
        // linkedMapOf keeps first-seen order, and the sort is stable, so terms with equal counts
        // keep their order in the sentence.
        for (t in contentTerms(sentence)) counts[t] = (counts[t] ?: 0) + 1
        return counts.entries.sortedByDescending { it.value }.take(n).map { it.key }
    }

    // ── verify: independent provenance, or explicit authoritative marker ─────────────────────────

    /**
     * A claim is corroborated by another text only when at least [need] of the claim's key terms
     * appear in ONE sentence of that text — same terms in proximity, not a document-wide blob.
     */
    private fun corroboratedIn(keyTerms: List<String>, otherText: String, need: Int): Boolean {
        // A key term counts only where a word starts with it (after a space or punctuation), not in
        // the middle of a longer word; each term's pattern is made once for all the sentences.
        val wordStart = keyTerms.associateWith { Regex("\\b${Regex.escape(it)}") }
        for (s in splitSentences(otherText)) {
            val lower = " ${s.lowercase()} "
            var hits = 0
            for (t in keyTerms) if (lower.contains(" $t") || wordStart.getValue(t).containsMatchIn(lower)) hits++
            if (hits >= need) return true
        }
        return false
    }

    private fun verifyCandidates(candidates: List<Candidate>, authoritativeProvenance: String?,
                                 log: MutableList<String>): Verdict {
        val verified = mutableListOf<VerifiedClaim>()
        val rejected = mutableListOf<RejectedClaim>()
        // Grouping is by provenance. All sentences from one note, one peer node or one web host
        // form a single voice.
        val byProv = candidates.groupBy { it.provenance }

        for (cand in candidates) {
            // A thin footprint is recomputed from the text; fewer than 3 distinctive terms
            // cannot be verified and the candidate is dropped.
            val needed = if (cand.keyTerms.size >= 3) cand.keyTerms else keyTermsOf(cand.text)
            if (needed.size < 3) {
                rejected.add(RejectedClaim(cand.text, cand.provenance, "too thin to verify (fewer than 3 key terms)"))
                continue
            }
            // This is how many key terms must meet in one sentence. Six key terms need 4, and
            // three key terms need all 3.
            val need = min(4, needed.size)
            val corroborators = mutableListOf<String>()
            for ((otherProv, group) in byProv) {
                // A candidate's own provenance never counts toward its corroboration, not even a
                // different sentence from the same source.
                if (otherProv == cand.provenance) continue
                // Only the other voice's qualifying candidate sentences are searched, not its full
                // text. Sentences dropped by qualifies() cannot corroborate.
                if (group.any { corroboratedIn(needed, it.text, need) }) corroborators.add(otherProv)
            }
            if (corroborators.isNotEmpty()) {
                verified.add(VerifiedClaim(cand.text, cand.provenance, "cross-source", cand.tier, cand.sourceUrl))
                log.add("verified cross-source [${cand.provenance}] <- ${corroborators.joinToString(", ")}")
                continue
            }
            // The authoritative path is reached only when no other provenance corroborates the
            // candidate.
            if (authoritativeProvenance != null && cand.provenance == authoritativeProvenance) {
                // The caller marked THIS provenance authoritative for this gap; the decision is
                // always stated in the work log, never silent.
                if (cand.provenance.startsWith("web:")) {
                    // Defense in depth: a WEB page is always the least authoritative voice. Caller
                    // misuse (passing a web provenance as authoritative) must not paint scraped
                    // text with the authority tier — cross-source corroboration only.
                    log.add("refusing to mark web provenance authoritative: his word outranks the web -- cross-source only")
                    // A web candidate marked authoritative but uncorroborated is rejected here and
                    // not passed to the generic rejection below.
                    rejected.add(RejectedClaim(cand.text, cand.provenance,
                        "web provenance cannot be authoritative; no independent corroboration found"))
                    continue
                }
                verified.add(VerifiedClaim(cand.text, cand.provenance, "authoritative", cand.tier, cand.sourceUrl))
                log.add("verified: single provenance explicitly marked authoritative by the caller for this gap: $authoritativeProvenance")
                continue
            }
            rejected.add(RejectedClaim(cand.text, cand.provenance,
                "no independent corroboration found; authoritative not marked \u2014 dropped, not fabricated"))
        }
        return Verdict(verified, rejected)
    }

    /**
     * The subject a built cell answers under. For a definitional question it is the term that the
     * claim DEFINES (first such gap term, capitalized) — so the cell is retrievable. Otherwise it
     * falls back to a clipped lead-in of the claim's first five words.
     */
    private fun subjectFor(claim: String, question: String, gapTerms: List<String>): String {
        if (DefinitionalGate.isDefinitionalQuestion(question)) {
            val term = gapTerms.firstOrNull { DefinitionalGate.definesTerm(claim, it) }
            // For example, a gap term "photosynthesis" becomes the subject "Photosynthesis".
            if (term != null) return term.replaceFirstChar { it.uppercaseChar() }
        }
        // The fallback takes the first five whitespace-separated words, clipped to 120 chars.
        // "Water boils at one hundred degrees" gives "Water boils at one hundred". A blank claim
        // gives "Learned".
        return claim.split(Regex("\\s+")).take(5).joinToString(" ").take(120).trim().ifEmpty { "Learned" }
    }

    private data class Verdict(val verified: List<VerifiedClaim>, val rejected: List<RejectedClaim>)

    private fun unblockHint(): String =
        "what would unblock it: another independent source (a second note, a peer cell, a web " +
        "page with web gather enabled, or a bundle import), or the caller marking a user " +
        "provenance authoritative for this gap; a failed fetch degrades to asking the user or " +
        "the server -- never inventing"

}
