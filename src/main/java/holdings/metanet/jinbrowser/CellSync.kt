package holdings.metanet.jinbrowser

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * LIVE CELL SYNC: pulls server cells into the local brain.
 *
 * Reads GET /v1/court/nodes/sync, admits only "brain" kinds with real
 * statements, dedups repeated server rows by cell id, tracks the incremental
 * cursor (`last_server_seq`) and acknowledges received cell ids via the ack
 * endpoint.
 *
 * Scheduling is policy-gated — NOT a fixed timer:
 *  - BULK: until the initial corpus is drained, sync only on wifi with the
 *    battery OK, at 2000/pull on a 30s cadence.
 *  - STEADY: once drained, 500/pull every 5 min on wifi; every 15 min on
 *    cellular, and only when cellular is allowed.
 * Exponential backoff on consecutive failures (60s → 30min cap).
 *
 * Admitted cells are written directly to the local brain via LocalCourt.store.
 * serverCellId is the dedup key; serverSeq is stored per row.
 */
class CellSync(
    private val ctx: Context,
    private val court: LocalCourt,
    private val nodeId: String,
) {
    companion object {
        private const val PREFS = "jin_cell_sync"
        // Legacy (inverted semantic) — read once for migration, never written.
        private const val KEY_WIFI_ONLY_LEGACY = "wifi_only"
        private const val KEY_CELLULAR_ALLOWED = "cellular_allowed"
        private const val KEY_BULK_DONE = "bulk_done"
        private const val KEY_BULK_EMPTY_STREAK = "bulk_empty_streak"
        private const val KEY_LAST_SEQ = "last_server_seq"
        private const val KEY_SEEN_IDS = "seen_server_ids"
        private const val KEY_LAST_OK = "last_ok_at"
        private const val KEY_TOTAL_SYNCED = "total_synced"
        private const val KEY_LAST_KINDS = "last_kinds"
        private const val KEY_LAST_FETCH = "last_fetch_count"
        private const val KEY_TOTAL_TICKS = "total_ticks_skipped"
        private const val KEY_CONSEC_FAIL = "consec_fail"

        // Bulk drain: 2000/pull @ 30s.
        const val BULK_LIMIT = 2000
        const val BULK_INTERVAL_MS = 30_000L
        // Steady-state: 500/pull @ 5min on wifi, 15min on cellular.
        const val STEADY_LIMIT = 500
        const val STEADY_INTERVAL_MS = 300_000L
        const val STEADY_CELLULAR_INTERVAL_MS = 900_000L
        // Transient block (non-200) backoff: 60s, then exponential on repeats.
        const val BLOCKED_RETRY_MS = 60_000L
        const val MAX_BACKOFF_MS = 30 * 60_000L
        // Empty streak → corpus drained.
        const val BULK_MAX_EMPTY_STREAK = 20
        // Seen-id ring so re-delivered rows never double-store.
        const val MAX_SEEN_IDS = 20_000
        // Battery floor for bulk drains: below this (and not charging) bulk
        // waits. Steady-state syncs ignore it.
        const val LOW_BATTERY_PCT = 20

        // Kinds admitted into the local brain.
        private val BRAIN_KINDS = setOf("brain")
    }

    private val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // One-time migration: the legacy flag meant "WiFi only"; the stored truth
    // is now KEY_CELLULAR_ALLOWED (default true). Carry over any legacy value once.
    init {
        // Migrates only when the new key is absent and the legacy key is present, so an explicit
        // choice is never overwritten. A legacy wifi_only=true becomes cellular_allowed=false.
        if (!prefs.contains(KEY_CELLULAR_ALLOWED) && prefs.contains(KEY_WIFI_ONLY_LEGACY)) {
            val legacyWifiOnly = prefs.getBoolean(KEY_WIFI_ONLY_LEGACY, true)
            prefs.edit().putBoolean(KEY_CELLULAR_ALLOWED, !legacyWifiOnly).apply()
        }
    }

    // Backoff gate; @Volatile since it is read and written from different threads.
    @Volatile private var nextAllowedAt: Long = 0L

    // TRUE = steady-state syncs may run on cellular (default).
    // FALSE = wifi only.
    fun cellularAllowed(): Boolean = prefs.getBoolean(KEY_CELLULAR_ALLOWED, true)

    fun setCellularAllowed(v: Boolean) { prefs.edit().putBoolean(KEY_CELLULAR_ALLOWED, v).apply() }

    fun isBulkDone(): Boolean = prefs.getBoolean(KEY_BULK_DONE, false)

    private fun markBulkDone() { prefs.edit().putBoolean(KEY_BULK_DONE, true).apply() }

    /**
     * Policy gate — deliberately NOT a fixed interval alone.
     *  - bulk: wifi + battery OK.
     *  - steady-state: wifi = always; cellular = the user's opt-in.
     */
    fun networkAllowsSync(): Boolean = when {
        // The bulk phase ignores the cellular opt-in entirely: without wifi and an OK battery,
        // nothing is pulled.
        !isBulkDone() -> isOnWifi() && batteryOk()
        isOnWifi() -> true
        else -> cellularAllowed()
    }

    /** Adaptive scheduling interval the timer re-reads each tick. */
    fun nextIntervalMs(): Long {
        // While backoff is active, the timer keeps polling every 60s even if the backoff is
        // longer. syncOnce repeats the same check and returns 0 until nextAllowedAt passes.
        if (System.currentTimeMillis() < nextAllowedAt) return BLOCKED_RETRY_MS
        return when {
            !isBulkDone() -> if (networkAllowsSync()) BULK_INTERVAL_MS else BLOCKED_RETRY_MS
            isOnWifi() -> STEADY_INTERVAL_MS
            else -> STEADY_CELLULAR_INTERVAL_MS
        }
    }

    /**
     * A failed connectivity lookup counts as wifi, so a query error never blocks syncing by
     * itself.
     */
    private fun isOnWifi(): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    } catch (_: Exception) { true }

    /** Charging OR battery ≥ LOW_BATTERY_PCT — gates bulk drains only. */
    private fun batteryOk(): Boolean = try {
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        bm.isCharging || bm.getIntProperty(
            BatteryManager.BATTERY_PROPERTY_CAPACITY
        ) >= LOW_BATTERY_PCT
    } catch (_: Exception) { true }

    // counters for the UI
    fun totalSynced(): Long = prefs.getLong(KEY_TOTAL_SYNCED, 0L)
    fun lastOkAt(): Long = prefs.getLong(KEY_LAST_OK, 0L)
    fun lastServerSeq(): Long = prefs.getLong(KEY_LAST_SEQ, 0L)
    /**
     * -1 means no successful fetch has been recorded yet.
     */
    fun lastFetchCount(): Int = prefs.getInt(KEY_LAST_FETCH, -1)
    fun totalTicksSkipped(): Long = prefs.getLong(KEY_TOTAL_TICKS, 0L)
    fun lastKinds(): String = prefs.getString(KEY_LAST_KINDS, "") ?: ""
    fun bulkEmptyStreak(): Int = prefs.getInt(KEY_BULK_EMPTY_STREAK, 0)

    /** Convenience overload — picks the limit by bulk_done state.
     *  Bulk (still draining): BULK_LIMIT (2000).
     *  Steady (drained): STEADY_LIMIT (500). */
    fun syncOnce(): Int = syncOnce(if (isBulkDone()) STEADY_LIMIT else BULK_LIMIT)

    /**
     * One sync pull: fetch → filter brain kinds → store admitted rows → ack.
     * Returns the number of cells stored this pull. Failures update backoff
     * state and return 0 — they never throw to the caller.
     */
    fun syncOnce(limit: Int): Int {
        return try {
            // Gated or backed-off calls return 0 without touching failure counters or backoff.
            if (System.currentTimeMillis() < nextAllowedAt) return 0
            if (!networkAllowsSync()) return 0

            val url = "https://api.example/v1/court/nodes/sync?nodeId=" +
                "${URLEncoder.encode(nodeId, "UTF-8")}&limit=$limit"
            val resp = httpGet(url)
            if (resp.first != 200) { noteFail(); return 0 }
            // An unparseable body counts as a failure, the same as a non-200 status.
            val js = try { JSONObject(resp.second) } catch (_: Exception) { noteFail(); return 0 }
            if (!js.optBoolean("ok", false)) { noteFail(); return 0 }

            val cells = js.optJSONArray("cells") ?: JSONArray()
            prefs.edit().putInt(KEY_LAST_FETCH, cells.length()).apply()
            // An empty pull clears backoff and ends the bulk phase. The cursor is left unchanged.
            if (cells.length() == 0) {
                noteOk(0, 0, emptySet())
                // An empty pull marks the bulk drain as done.
                onBulkPass(0, 0)
                return 0
            }

            val seen = loadSeenIds()
            var newSeen = false
            var storedCount = 0
            var ticks = 0
            // Starting from the stored cursor means the cursor never moves backwards, even if a
            // pull returns only older seqs.
            var maxSeq = lastServerSeq()
            val kinds = mutableSetOf<String>()
            val ackIds = mutableListOf<String>()

            for (i in 0 until cells.length()) {
                val c = cells.optJSONObject(i) ?: continue
                val cellId = c.optString("cellId", "")
                // Every fetched id is acknowledged, including rows that are skipped; a row that
                // fails to store is taken back off, so the server delivers it again.
                if (cellId.isNotEmpty()) ackIds.add(cellId)
                val kind = c.optString("kind", "")
                if (kind.isNotEmpty()) kinds.add(kind)
                val serverSeq = c.optLong("seq", 0L)
                // Only brain kinds are admitted.
                if (kind !in BRAIN_KINDS) { ticks++; continue }

                // Dedup repeated server rows by cell id; already-seen rows only
                // advance the incremental cursor.
                if (cellId.isNotEmpty() && cellId in seen) {
                    if (serverSeq > maxSeq) maxSeq = serverSeq
                    continue
                }

                val payload = c.optJSONObject("payload") ?: run { ticks++; continue }
                val statement = payload.optString("statement", "").trim()
                // The length is measured after trimming, so 19 visible characters padded with
                // spaces still fail.
                if (statement.length < 20) { ticks++; continue } // too thin to be useful

                val stored = JSONObject()
                // Without a course, the subject is the first four space-separated words, e.g.
                // "Water boils at 100 degrees" → "Water boils at 100".
                val subject = payload.optString("course", "").take(120).ifEmpty {
                    statement.split(" ").take(4).joinToString(" ").take(120)
                }
                stored.put("subject", subject)
                stored.put("claim", statement.take(2000))
                val citation = payload.optString("citation", "")
                stored.put("source", "server:corpus" + if (citation.isNotEmpty()) " $citation" else "")
                stored.put("entities", JSONArray())

                // The server cell id (or a statement hash) forms the stored hash.
                val hashBase = if (cellId.isNotEmpty()) cellId else Integer.toHexString(statement.hashCode())
                stored.put("hash", "srv-" + hashBase.take(32))
                stored.put("kind", "server-brain")
                stored.put("nodeId", nodeId)
                if (cellId.isNotEmpty()) stored.put("serverCellId", cellId)
                stored.put("serverSeq", serverSeq)

                // Pass the payload's coord through when the server provides one.
                payload.opt("coord")?.let { stored.put("coord", it) }

                // If store throws, the row is neither marked seen nor allowed to advance the
                // cursor, so a later re-delivery can store it.
                try {
                    court.store(stored)
                    storedCount++
                    if (cellId.isNotEmpty() && seen.add(cellId)) newSeen = true
                    if (serverSeq > maxSeq) maxSeq = serverSeq
                } catch (_: Exception) {
                    // A thrown store error skips the row and leaves it unacknowledged.
                    ackIds.remove(cellId)
                }
            }

            // Prefs are rewritten only when at least one new id was added.
            if (newSeen) saveSeenIds(seen)

            // Acknowledge receipt of the fetched cell ids.
            if (ackIds.isNotEmpty()) {
                try {
                    val ack = JSONObject()
                    ack.put("nodeId", nodeId)
                    ack.put("cellIds", JSONArray(ackIds))
                    httpPost("https://api.example/v1/court/nodes/sync/ack", ack.toString())
                } catch (_: Exception) { /* ack is advisory */ }
            }

            // The cursor is saved whether or not the ack succeeded.
            prefs.edit().putLong(KEY_LAST_SEQ, maxSeq).apply()
            noteOk(storedCount, ticks, kinds)
            onBulkPass(storedCount, cells.length())
            storedCount
        } catch (_: Exception) {
            noteFail()
            0
        }
    }

    /**
     * Detect corpus drained: an empty fetch, or BULK_MAX_EMPTY_STREAK
     * consecutive pulls that stored nothing, ends the bulk phase.
     */
    private fun onBulkPass(stored: Int, fetched: Int) {
        if (isBulkDone()) return
        // An empty fetch ends bulk at once. Otherwise it ends after 20 consecutive non-empty pulls
        // that each stored nothing.
        if (fetched == 0) { markBulkDone(); return }
        // Any pull that stores at least one row resets the streak to 0.
        val streak = if (stored == 0) bulkEmptyStreak() + 1 else 0
        prefs.edit().putInt(KEY_BULK_EMPTY_STREAK, streak).apply()
        if (streak >= BULK_MAX_EMPTY_STREAK) markBulkDone()
    }

    private fun loadSeenIds(): MutableSet<String> {
        val out = mutableSetOf<String>()
        try {
            val arr = JSONArray(prefs.getString(KEY_SEEN_IDS, "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val id = arr.optString(i, "")
                if (id.isNotEmpty()) out.add(id)
            }
        } catch (_: Exception) { }
        return out
    }

    private fun saveSeenIds(seen: MutableSet<String>) {
        try {
            // Keep the newest MAX_SEEN_IDS (insertion order ~ oldest first).
            val list = seen.toList().takeLast(MAX_SEEN_IDS)
            val arr = JSONArray()
            for (id in list) arr.put(id)
            prefs.edit().putString(KEY_SEEN_IDS, arr.toString()).apply()
        } catch (_: Exception) { }
    }

    private fun noteOk(stored: Int, ticks: Int, kinds: Set<String>) {
        val edit = prefs.edit()
            .putLong(KEY_LAST_OK, System.currentTimeMillis())
            .putInt(KEY_CONSEC_FAIL, 0)
            .putLong(KEY_TOTAL_SYNCED, totalSynced() + stored)
            .putLong(KEY_TOTAL_TICKS, totalTicksSkipped() + ticks)
        // Sorting keeps the string stable across pulls. An empty pull keeps the previous value.
        if (kinds.isNotEmpty()) edit.putString(KEY_LAST_KINDS, kinds.sorted().joinToString(","))
        edit.apply()
        // Any successful pull clears backoff immediately.
        nextAllowedAt = 0L
    }

    private fun noteFail() {
        val fails = prefs.getInt(KEY_CONSEC_FAIL, 0)
        prefs.edit().putInt(KEY_CONSEC_FAIL, fails + 1).apply()
        // The count is read before incrementing, so the first failure waits 60s. After that the
        // delays are 120s, 240s, 480s and 960s, then 1920s capped to 1800s. Limiting the shift to
        // 5 keeps the value far from overflow.
        val backoff = BLOCKED_RETRY_MS shl minOf(fails, 5)
        nextAllowedAt = System.currentTimeMillis() +
            backoff.coerceAtMost(MAX_BACKOFF_MS)
    }

    // Returns Pair(statusCode, body) for both success and error responses;
    // the body is read from errorStream for status >= 400.
    private fun httpGet(url: String): Pair<Int, String> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "JinHiveNode/1.0 (cell sync)")
            connectTimeout = 15_000
            readTimeout = 30_000
        }
        try {
            val status = conn.responseCode
            val body = try {
                // errorStream can be null, which yields an empty body.
                val stream = if (status >= 400) conn.errorStream else conn.inputStream
                stream?.bufferedReader()?.use(BufferedReader::readText) ?: ""
            } catch (_: Exception) { "" }
            return status to body
        } finally {
            conn.disconnect()
        }
    }

    // Returns Pair(statusCode, body); the body is "" when it cannot be read.
    private fun httpPost(url: String, json: String): Pair<Int, String> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
            connectTimeout = 8_000
            readTimeout = 8_000
        }
        try {
            conn.outputStream.use { it.write(json.toByteArray()) }
            val status = conn.responseCode
            val body = try {
                // HttpURLConnection throws from inputStream on error statuses, so those responses
                // yield "" with the status still returned.
                conn.inputStream.bufferedReader().use(BufferedReader::readText)
            } catch (_: Exception) { "" }
            return status to body
        } finally {
            conn.disconnect()
        }
    }
}
