package holdings.metanet.jinbrowser

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.ArrayDeque
import java.util.PriorityQueue
import java.util.concurrent.atomic.AtomicLong

class LocalCourt {
    private val dir: File
    private val ledgerFile: File
    private val cellsFile: File
    var shard: CellShard
    private val rosterFile: File
    private val stateFile: File

    // True sizes, not a FIFO window.
    // Counts persist in state.json; cells/ledger are unbounded append-only files.
    val cellCount = AtomicLong(0)
    val ledgerSeq = AtomicLong(0)
    val evictedCount = AtomicLong(0)

    // O(1)-memory content-hash index for P2P dedup + my_cells_since paging.
    private val hashFile: File
    private val hashLock = Any()
    private val contentHashes = HashSet<String>()

    constructor(ctx: Context) : this(ctx.filesDir, true)

    // fromContext puts the working dir (temp files) under a court/ subdir; the data
    // files themselves sit in the given dir.
    constructor(dir: File, fromContext: Boolean) {
        // Temp files are created in this.dir while the data files sit in the given dir. The
        // renames move them between the two.
        this.dir = if (fromContext) File(dir, "court") else dir
        this.dir.mkdirs()
        ledgerFile = File(dir, "ledger.jsonl")
        cellsFile = File(dir, "cells.jsonl")
        shard = JsonlCellShard(cellsFile, "device-store")
        rosterFile = File(dir, "roster.json")
        stateFile = File(dir, "state.json")
        hashFile = File(dir, "contenthashes.txt")
        ensureRoster()
        loadState()
        loadOrBackfillHashes()
    }

    // Re-read state (cellCount etc) from disk, so stores made by another instance
    // become visible.
    fun refreshState() { loadState() }

    private fun loadState() {
        var usedState = false
        if (stateFile.exists()) {
            try {
                val o = JSONObject(stateFile.readText())
                cellCount.set(o.optLong("cells", 0))
                ledgerSeq.set(o.optLong("seq", 0))
                evictedCount.set(o.optLong("evicted", 0))
                // A state file that parses but holds zero cells and zero seq is treated as
                // missing, so the cells file is scanned instead.
                usedState = cellCount.get() != 0L || ledgerSeq.get() != 0L
            } catch (_: Exception) {
                usedState = false
            }
        }
        if (!usedState) {
            val (cells, maxSeq) = scanCellsFile()
            if (cells > 0) {
                cellCount.set(cells)
                if (maxSeq > ledgerSeq.get()) ledgerSeq.set(maxSeq)
            }
        }
        // Coherence: derived excess. Guard against negative drift.
        val derived = ledgerSeq.get() - cellCount.get() - evictedCount.get()
        if (derived > 0) evictedCount.addAndGet(derived)
    }

    private fun scanCellsFile(): Pair<Long, Long> {
        var n = 0L
        var maxSeq = 0L
        try {
            if (!cellsFile.exists()) return 0L to 0L
            cellsFile.forEachLine { line ->
                if (line.isBlank()) return@forEachLine
                try {
                    val o = JSONObject(line)
                    n++
                    val s = o.optLong("seq", 0)
                    if (s > maxSeq) maxSeq = s
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
        return n to maxSeq
    }

    // Stores, peer stores and evictions run one at a time, so an eviction's file swap can't drop
    // a cell appended meanwhile, nor its count overwrite the new one.
    @Synchronized
    fun store(cell: JSONObject): JSONObject {
        // The seq is taken before the write, so a failed append leaves a gap in seq numbers and no
        // cell.
        val seq = ledgerSeq.incrementAndGet()
        // Works on a copy made from the serialized text, so the caller's object gets no seq, court
        // or at fields.
        val stored = JSONObject(cell.toString())
        stored.put("seq", seq)
        stored.put("court", "device")
        stored.put("at", System.currentTimeMillis())
        cellsFile.appendText(stored.toString() + "\n")
        // The ledger entry carries ledgerSeq as it stands now, which is this cell's seq, because
        // stores run one at a time.
        append("CELL_STORED", stored)
        cellCount.incrementAndGet()
        // A hashing failure is swallowed, so the cell is stored but stays invisible to dedup.
        try { noteContentHash(contentHashFor(stored)) } catch (_: Exception) {}
        saveState()
        return stored
    }

    fun append(kind: String, payload: JSONObject) {
        val e = JSONObject()
        e.put("seq", ledgerSeq.get())
        e.put("kind", kind)
        e.put("at", System.currentTimeMillis())
        e.put("payload", payload)
        ledgerFile.appendText(e.toString() + "\n")
    }

    /**
     * Any read or parse failure falls back to the built-in default, without writing it back to
     * disk.
     */
    fun roster(): JSONObject = try {
        JSONObject(rosterFile.readText())
    } catch (_: Exception) { JSONObject(DEFAULT_ROSTER) }

    // The most-recent N cells from the append-only file (no in-memory ring).
    // O(file) scan retaining only the last N.
    fun recentCells(n: Int): JSONArray {
        val out = JSONArray()
        if (!cellsFile.exists() || n <= 0) return out
        val window = ArrayDeque<JSONObject>(n + 1)
        try {
            cellsFile.bufferedReader().use { br ->
                var line = br.readLine()
                while (line != null) {
                    if (line.isNotBlank()) {
                        try {
                            val o = JSONObject(line)
                            if (window.size == n) window.removeFirst()
                            window.addLast(o)
                        } catch (_: Exception) {
                        }
                    }
                    line = br.readLine()
                }
            }
        } catch (_: Exception) {
            // return best-effort partial window
        }
        for (o in window) out.put(o)
        return out
    }

    // Reports the true counts; "roster" is the number of seats in the roster.
    fun status(): JSONObject {
        val o = JSONObject()
        o.put("court", "device")
        o.put("cells", cellCount.get())
        o.put("ledger", ledgerSeq.get())
        o.put("evicted", evictedCount.get())
        val arr = roster().optJSONArray("seats")
        // Reports 0 when the roster has no "seats" array.
        o.put("roster", arr?.length() ?: 0)
        return o
    }

    // Answers a question from the on-device shard.
    fun think(question: String): ThinkLoop.Answer = ThinkLoop.ask(question, shard)

    // Learns from the given evidence into this court.
    fun learn(
        question: String,
        evidence: List<LearnLoop.Evidence>,
        authoritativeProvenance: String? = null,
    ): LearnLoop.Result = LearnLoop.learn(question, evidence, this, shard, authoritativeProvenance)

    // ── P2P wire accessors (keep internals off the service's public surface) ──

    /** Content-hash body for a stored cell — ONLY subject/claim/source. */
    fun p2pBodyOf(stored: JSONObject): Map<String, Any?> = mapOf(
        "subject" to stored.optString("subject", ""),
        "claim" to stored.optString("claim", ""),
        "source" to stored.optString("source", ""),
    )

    /** The contentHash a stored cell dedupes by, via the P2P protocol. */
    fun contentHashFor(stored: JSONObject): String = P2pProtocol.contentHashBody(p2pBodyOf(stored))


    // O(1) dedup against the persisted content-hash index.
    // contentHashes is seeded from contenthashes.txt at init.
    fun hasContentHash(h: String): Boolean = synchronized(hashLock) { contentHashes.contains(h) }

    private fun noteContentHash(h: String) {
        synchronized(hashLock) { contentHashes.add(h) }
        try { hashFile.appendText(h + "\n") } catch (_: Exception) {}
    }

    // Seed the index from contenthashes.txt (only 64-char lowercase hex lines); if absent,
    // backfill once by scanning cells.jsonl (one-time O(file)).
    private fun loadOrBackfillHashes() {
        try {
            // When the hash file exists it is taken as complete, even if empty. The cells file is
            // then not scanned, and malformed lines are dropped.
            if (hashFile.exists()) {
                hashFile.forEachLine { line ->
                    val t = line.trim()
                    if (t.length == 64 && t.all { it in '0'..'9' || it in 'a'..'f' }) {
                        synchronized(hashLock) { contentHashes.add(t) }
                    }
                }
                return
            }
            if (cellsFile.exists()) {
                // Built outside the lock and merged in one step, so hasContentHash is not blocked
                // during the scan.
                val built = HashSet<String>()
                cellsFile.forEachLine { line ->
                    if (line.isBlank()) return@forEachLine
                    try { built.add(contentHashFor(JSONObject(line))) } catch (_: Exception) {}
                }
                synchronized(hashLock) { contentHashes.addAll(built) }
                persistHashes()
            }
        } catch (_: Exception) {}
    }

    private fun persistHashes() {
        try {
            val tmp = File(dir, "contenthashes.txt.tmp")
            tmp.writeText(synchronized(hashLock) { contentHashes.joinToString("\n") } + "\n")
            // The hash file is written to a temp file and renamed, so a crash mid-write leaves the
            // previous index intact. A failed rename leaves the old file in place.
            tmp.renameTo(hashFile)
        } catch (_: Exception) {}
    }

    /**
     * Store a P2P-received cell. Recomputes phoneCellBody's hash from the (truncated)
     * wire fields and returns null (storing nothing) if either that hash or the wire
     * contentHash is already known.
     */
    @Synchronized
    fun storePeerCell(
        subject: String, claim: String, source: String,
        provenance: String, originNodeId: String, originSeq: Long,
        contentHash: String,
    ): JSONObject? {
        // Bound the unbounded free-text fields against a hostile peer.
        val subj = subject.take(120)
        val claimT = claim.take(2000)
        val srcT = source.take(200)
        val recomputed = P2pProtocol.contentHashBody(P2pProtocol.phoneCellBody(subj, claimT, srcT))
        // O(1) dedup against the persisted index, by both the recomputed and the wire hash.
        if (hasContentHash(recomputed) || hasContentHash(contentHash)) return null
        val cell = JSONObject()
        cell.put("subject", subj); cell.put("claim", claimT); cell.put("source", srcT)
        cell.put("hash", "p2p-" + recomputed.take(16))
        cell.put("kind", "p2p-brain"); cell.put("nodeId", originNodeId)
        cell.put("provenance", provenance); cell.put("originSeq", originSeq)
        // store the recomputed contentHash
        cell.put("contentHash", recomputed)
        return store(cell)
    }

    /**
     * Up to [limit] cells with a stored "seq" above [afterSeq], in file order, over the
     * full cell history. Streams cells.jsonl.
     */
    fun cellsAfter(afterSeq: Long, limit: Int): JSONArray {
        val out = JSONArray()
        if (!cellsFile.exists() || limit <= 0) return out
        try {
            cellsFile.bufferedReader().use { br ->
                var line = br.readLine()
                // Stops reading once limit cells are collected. A caller paging forward passes the
                // last returned seq as the next afterSeq.
                while (line != null && out.length() < limit) {
                    if (line.isNotBlank()) {
                        try {
                            val o = JSONObject(line)
                            if (o.optLong("seq", 0) > afterSeq) out.put(o)
                        } catch (_: Exception) {}
                    }
                    line = br.readLine()
                }
            }
        } catch (_: Exception) {
            // best-effort: return whatever we paged so far
        }
        return out
    }

    // ── Memory eviction ──────────

    // Cap cells.jsonl at [cap]: evict the oldest (by "at") cells that are neither
    // user-pinned nor provenance=="learned". Scans the file once to pick candidates,
    // then rewrites it without them; contentHashes prunes 1:1 from evicted lines.
    // Returns the evicted count and persists counts.
    @Synchronized
    fun evictToCap(cap: Int, isPinned: (String) -> Boolean): Int {
        val total = cellCount.get()
        if (total <= cap) return 0
        val needDrop = (total - cap).toInt().coerceAtLeast(0)
        if (needDrop == 0) return 0

        // Bounded max-heap by oldest-"at": hold the needDrop oldest eligible cells.
        // The heap's top is the NEWEST of the retained-dropped set → peek gives the
        // cutoff.
        data class Cand(val seq: Long, val at: Long, val hash: String)
        // The comparator puts the largest "at" on top, so the heap keeps the needDrop oldest
        // eligible cells and peek() is the newest among them. With needDrop 2 and "at" values 5,
        // 3, 9, 1, the heap ends as {3, 1}: 9 is rejected and 1 replaces 5.
        val heap = PriorityQueue<Cand>(needDrop + 1, compareByDescending { it.at })
        var totalLines = 0L
        try {
            cellsFile.bufferedReader().use { br ->
                var line = br.readLine()
                while (line != null) {
                    if (line.isNotBlank()) {
                        // The line must be advanced before continue, because continue skips the
                        // readLine at the bottom of the loop and the same line would be parsed
                        // again forever.
                        val o = try { JSONObject(line) } catch (_: Exception) { line = br.readLine(); continue }
                        // Counts every parsed line, protected ones included, so the count at the
                        // end covers the whole file and not only the candidates.
                        totalLines++
                        val subj = o.optString("subject", "")
                        if (isPinned(subj) || o.optString("provenance", "") == "learned") {
                            line = br.readLine(); continue  // protected
                        }
                        val h = try { contentHashFor(o) } catch (_: Exception) { "" }
                        val cand = Cand(o.optLong("seq", 0), o.optLong("at", 0), h)
                        // If there are fewer eligible cells than needDrop, fewer are evicted and
                        // cellCount can stay above cap.
                        if (heap.size < needDrop) heap.add(cand)
                        else if (cand.at < heap.peek()!!.at) {
                            heap.poll(); heap.add(cand)  // replace newest-of-retained
                        }
                    }
                    line = br.readLine()
                }
            }
        } catch (_: Exception) {
            return 0  // best-effort: a failed scan evicts nothing
        }
        if (heap.isEmpty()) return 0
        val evictSeqs = HashSet<Long>(heap.size * 2)
        val evictHashes = HashSet<String>(heap.size * 2)
        for (c in heap) { evictSeqs.add(c.seq); if (c.hash.isNotEmpty()) evictHashes.add(c.hash) }

        // Rewrite cells.jsonl minus evicted, streaming to a temp file.
        val tmp = File(dir, "cells.jsonl.tmp")
        val rewrote = try {
            tmp.bufferedWriter().use { w ->
                cellsFile.bufferedReader().use { br ->
                    var line = br.readLine()
                    while (line != null) {
                        if (line.isNotBlank()) {
                            val seq = try { JSONObject(line).optLong("seq", 0) } catch (_: Exception) { line = br.readLine(); continue }
                            if (!evictSeqs.contains(seq)) { w.write(line); w.write("\n") }
                        }
                        line = br.readLine()
                    }
                }
            }
            true
        } catch (_: Exception) { false }

        if (!rewrote) { tmp.delete(); return 0 }          // keep original; evict nothing
        // Hashes and counts are changed only after the swap succeeds, so a failed rewrite or
        // rename leaves the file, index and state as they were.
        if (!tmp.renameTo(cellsFile)) return 0            // failed swap → keep original

        // contentHashes pruning, 1:1 from evicted lines.
        synchronized(hashLock) { contentHashes.removeAll(evictHashes) }
        persistHashes()

        // Remaining cells: every parsed line minus the evicted ones.
        cellCount.set(totalLines - heap.size)
        evictedCount.addAndGet(heap.size.toLong())
        saveState()
        return heap.size
    }

    private fun saveState() {
        try {
            val tmp = File(dir, "state.json.tmp")
            val o = JSONObject()
            o.put("cells", cellCount.get())
            o.put("seq", ledgerSeq.get())
            o.put("evicted", evictedCount.get())
            tmp.writeText(o.toString())
            // atomic replace, falling back to a copy
            if (!tmp.renameTo(stateFile)) {
                // If the rename fails, the contents are copied over instead, which is not atomic.
                stateFile.writeText(tmp.readText()); tmp.delete()
            }
        } catch (_: Exception) {
        }
    }

    private fun ensureRoster() {
        // Existing rosters with version >= ROSTER_VERSION are kept; older files
        // (or any no-version file) are rewritten to the default roster.
        try {
            if (rosterFile.exists()) {
                val cur = JSONObject(rosterFile.readText())
                // A roster file that fails to parse goes to the catch block and is replaced by the
                // default.
                if (cur.optInt("version", 0) >= ROSTER_VERSION) return
            }
            rosterFile.writeText(DEFAULT_ROSTER)
        } catch (_: Exception) {
            try { rosterFile.writeText(DEFAULT_ROSTER) } catch (_: Exception) {}
        }
    }

    companion object {
        const val ROSTER_VERSION = 2
        const val DEFAULT_ROSTER =
            "{\"version\":2,\"seats\":[" +
                "\"Cao Cao\",\"Cao Pi\",\"Xun Yu\",\"Guo Jia\",\"Jia Xu\",\"Zhang Liao\"," +
                "\"Liu Bei\",\"Zhuge Liang\",\"Guan Yu\",\"Zhao Yun\"," +
                "\"Sun Quan\",\"Zhou Yu\",\"Lu Xun\"," +
                "\"Zhang Zhao\",\"Liu Xie\",\"Sima Yan\",\"Chen Shou\"]}"

        // Test seam: a LocalCourt over an arbitrary dir, no Android ctx.
        fun forTests(courtDir: File): LocalCourt = LocalCourt(courtDir, false)
    }
}
