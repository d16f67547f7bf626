package holdings.metanet.jinbrowser

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import holdings.metanet.jincore.CrashLog
import holdings.metanet.jincore.DeviceKey
import holdings.metanet.jincore.JinNative
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Foreground service running this device's court node: registration, heartbeat, cell sync,
 * upload flushing, the LAN peer server, P2P mesh sync, foundation sync and bundle import.
 */
class HiveNodeService : Service() {

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob() + CoroutineExceptionHandler { _, e -> CrashLog.record("HiveNodeService coroutine", e) })
    @Volatile private var loopStarted = false
    private var peerId: String? = null
    private val peerOutbox = ConcurrentLinkedQueue<org.json.JSONObject>()
    private var wakeLock: PowerManager.WakeLock? = null
    private lateinit var court: LocalCourt
    private var cellSync: CellSync? = null
    private var nodeKeys: AndroidNodeKeyProvider? = null
    private var peerStore: holdings.metanet.jinbrowser.PeerStore? = null
    private var p2pServer: holdings.metanet.jinbrowser.P2pLanServer? = null
    private var quarantinedOnBoot = 0    // cells quarantined by the migration at startup

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        CrashLog.install(this)
        createChannel()
        // Promote to foreground first; the heavy initialization runs later from onStartCommand().
        goForeground("Jin Court starting\u2026")
    }

    private fun goForeground(text: String) {
        try { startForeground(NOTIF_ID, buildNotification(text)) }
        catch (e: Exception) { CrashLog.record("startForeground", e) }  // never crash here
    }

    /** Heavy one-shot local-state initialization, run in the background after a START command. */
    private fun initHeavy() {
        // Migrate quarantined cells before the court is loaded.
        quarantinedOnBoot = try { CellQuarantine.migrateIfNeeded(this) } catch (_: Exception) { 0 }
        court = LocalCourt(this)                  // this node's own court

        // Stable node id, created once and kept in prefs.
        val p = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var id = p.getString(KEY_NODE_ID, null)
        if (id == null) { id = UUID.randomUUID().toString(); p.edit().putString(KEY_NODE_ID, id).apply() }
        peerId = id

        // Pulls the server's cells into this node's court.
        cellSync = CellSync(this, court, id)

        // Peer store and node keys are optional: failures only disable P2P.
        peerStore = try { holdings.metanet.jinbrowser.PeerStore(File(filesDir, "")) } catch (_: Exception) { null }
        nodeKeys = try { AndroidNodeKeyProvider().also { it.ensure() } } catch (_: Exception) { null }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // Stop: persist the disabled state, keep the foreground promise, then stop without restart.
        if (action == ACTION_STOP) {
            getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, false).apply()
            goForeground("Jin Court stopping\u2026"); stopSelf(); return START_NOT_STICKY
        }
        // Any other start turns the work on.
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, true).apply()
        goForeground("Jin Court starting\u2026")
        renewWakeLock()
        if (!loopStarted) { loopStarted = true; scope.launch {
            try { initHeavy() } catch (t: Throwable) {
                // init failure must not wedge the latch — let a later start retry.
                CrashLog.record("HiveNodeService init", t); loopStarted = false; return@launch
            }
            runNodeLoop()
        } }
        return START_STICKY
    }

    private suspend fun runNodeLoop() {
        // Register first: the court answers heartbeats and syncs of registered nodes only. After that every
        // loop runs as its own child of the service scope, so none of them gates another.
        var registered = try { registerPeer() } catch (_: Exception) { false }
        scope.launch {
            // LIVENESS HEARTBEAT every 15s: post counters, update the notification, record the
            // time and HTTP status of the last beat. Failures are silent (next tick retries).
            while (isActive) {
                // A registration that failed (offline at start) is tried again on each beat.
                if (!registered) registered = try { registerPeer() } catch (_: Exception) { false }
                var hbCode = -1
                try { hbCode = heartbeat(); updateNotification(syncStatusLine()) }
                catch (_: Exception) { updateNotification("${court.cellCount.get()} cells · offline") }
                getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(KEY_LAST_BEAT, System.currentTimeMillis())
                    .putInt(KEY_LAST_CODE, hbCode).apply()
                renewWakeLock()
                delay(15_000)
            }
        }
        scope.launch {
            // CELL-SYNC loop with the cadence chosen by CellSync (5 min if it is missing).
            // Show the startup quarantine count on the notification first.
            if (quarantinedOnBoot > 0)
                updateNotification("${court.cellCount.get()} cells · quarantined $quarantinedOnBoot web scrapes")
            try { cellSync?.syncOnce() } catch (_: Exception) {}
            while (isActive) {
                delay(cellSync?.nextIntervalMs() ?: 300_000L)
                try { val n = cellSync?.syncOnce() ?: 0; if (n > 0) updateNotification(syncStatusLine("+$n")) }
                catch (_: Exception) {}
            }
        }
        scope.launch {
            // FLUSH UPWARD: send queued built cells to the server every second.
            while (isActive) {
                try { flushToPeer() } catch (_: Exception) {}
                delay(1_000)
            }
        }
        scope.launch {
            // PEER SERVER: serve this court on the LAN and advertise it; started once.
            try {
                val ps = peerStore
                if (ps != null) {
                    val srv = holdings.metanet.jinbrowser.P2pLanServer(
                        P2pLanServer.DEFAULT_PORT, lanCellProvider(), peerStoreAdapter(ps), peerId ?: "unknown")
                    srv.start()
                    p2pServer = srv
                    if (!isActive) srv.stop()  // destroyed while it bound: onDestroy found no server to stop
                    holdings.metanet.jinbrowser.P2pLanDiscovery.register(
                        this@HiveNodeService, P2pLanServer.DEFAULT_PORT, peerId ?: "unknown")
                }
            } catch (_: Exception) {}
        }
        scope.launch {
            // Import bundles from the app-private bundles directory, then evict to the cap.
            try { importBundlesOnce() } catch (_: Exception) {}
            // RETENTION: keep at most 250k cells; pinned cells (ShardPolicy.isPinned) are exempt.
            try { court.evictToCap(ShardPolicy.SHARD_CELL_CAP, ShardPolicy::isPinned) } catch (_: Exception) {}
        }
        scope.launch {
            // After 45s, then every 5 minutes: P2P mesh sync, foundation sync, retention.
            delay(45_000)
            while (isActive) {
                try { p2pSyncOnce() } catch (_: Exception) {}
                try { syncFoundationOnce() } catch (_: Exception) {}
                try { court.evictToCap(ShardPolicy.SHARD_CELL_CAP, ShardPolicy::isPinned) } catch (_: Exception) {}
                delay(300_000)
            }
        }
        scope.launch {
            // One early foundation sync after 60s.
            delay(60_000)
            try { syncFoundationOnce() } catch (_: Exception) {}
        }
    }

    /** Notification status line: cell count, bulk|sync mode, an optional extra (+N),
     *  the quarantined count and P2P ok/total peers. */
    private fun syncStatusLine(extra: String = ""): String {
        val cs = cellSync
        val count = "${court.cellCount.get()} cells"
        if (cs == null) return count
        val mode = if (!cs.isBulkDone()) "bulk" else "sync"
        val quarantined = CellQuarantine.quarantinedCount(this).let { if (it > 0) "$it quarantined" else "" }
        val bucket = if (extra.isEmpty()) "" else " $extra"
        val p = try { getSharedPreferences(PREFS_P2P, Context.MODE_PRIVATE) } catch (_: Exception) { null }
        val peers = if (p != null) {
            val t = p.getInt("p2p_peers_total", 0); val ok = p.getInt("p2p_peers_ok", 0)
            // hidden when no peer was tried
            if (t == 0) ""
            else "$ok/$t"
        } else ""
        return count + "" + mode + bucket + quarantined + peers
    }

    /** The device public key with '+' and '/' mapped to base64url characters; "" when the device
     * key doesn't exist yet or the read fails. */
    private fun devicePubKeyB64Url(): String = try {
        if (holdings.metanet.jincore.DeviceKey.exists())
            holdings.metanet.jincore.DeviceKey.publicKeyB64().replace('+', '-').replace('/', '_').trimEnd(*charArrayOf())
        else ""
    } catch (_: Exception) { "" }

    /** Build OUR peer hello: nodeId, device pubkey (node key when absent), ledger tip, shard spec,
     * node key and, when both keys exist, the signature binding the device key to the node key. */
    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    private fun buildSelfHello(): org.json.JSONObject {
        val node = peerId ?: "unknown"
        val nodeKey = try { nodeKeys?.nodePublicKeyB64Url() ?: "" } catch (_: Exception) { "" }
        val devicePk = devicePubKeyB64Url()
        val bindingSig: String? = if (devicePk.isNotEmpty() && nodeKey.isNotEmpty()) {
            try {
                val b = makeBinding(devicePk, nodeKey, DeviceKey::sign)
                if (b is BindingOutcome.Bound) b.binding.optString("bindingSig") else null
            } catch (_: Exception) { null }
        } else null
        return holdings.metanet.jinbrowser.P2pProtocol.buildHello(
            node,
            devicePk.ifEmpty { nodeKey },
            try { court.ledgerSeq.get() } catch (_: Exception) { 0L },
            "prek12-school",
            holdings.metanet.jinbrowser.ShardPolicy.shardIndexFor(node),
            ShardPolicy.SHARD_COUNT,
            nodeKey.ifEmpty { null },
            bindingSig,
        )
    }

    /** Stores cells received from a peer in the local court. */
    private fun p2pCellSink() = object : CellSink {
        override fun storePeerCell(body: Map<String, Any?>, provenance: String, originNodeId: String,
                                   originSeq: Long): SinkResult {
            return try {
                val course = (body["course"] as? String) ?: ""
                val stmt = ((body["statement"] as? String) ?: "").trim()
                val cite = (body["citation"] as? String) ?: ""
                if (stmt.length < 20) return SinkResult.Rejected("statement < 20 chars")
                val s = course.take(120).ifEmpty { stmt.split(" ").take(4).joinToString(" ").take(120) }
                val src = "server:corpus" + if (cite.isNotEmpty()) " $cite" else ""
                val hash = holdings.metanet.jinbrowser.P2pProtocol.contentHashBody(
                    holdings.metanet.jinbrowser.P2pProtocol.phoneCellBody(s, stmt.take(2000), src))
                if (court.storePeerCell(s, stmt.take(2000), src, provenance,
                        originNodeId, originSeq, hash) == null) SinkResult.Duplicate else SinkResult.Stored
            } catch (e: Exception) {
                SinkResult.Rejected(e.javaClass.simpleName + ": " + (e.message ?: ""))
            }
        }
    }

    /** The local [LocalCourt] as a [holdings.metanet.jinbrowser.CellProvider] for the LAN server.
     * Cells are served by ledger seq; a read failure yields the cells gathered so far. */
    private fun lanCellProvider() = object : holdings.metanet.jinbrowser.CellProvider {
        override fun cellsAfter(afterSeq: Long, limit: Int): List<holdings.metanet.jinbrowser.PeerCell> {
            val local = peerId ?: "unknown"
            val out = ArrayList<holdings.metanet.jinbrowser.PeerCell>()
            try {
                val jarr = court.cellsAfter(afterSeq, limit)
                for (i in 0 until jarr.length()) {
                    val c = jarr.optJSONObject(i) ?: continue
                    val body = mapOf(
                        "subject" to c.optString("subject", ""),
                        "claim" to c.optString("claim", ""),
                        "source" to c.optString("source", ""),
                    )
                    val hash = try { holdings.metanet.jinbrowser.P2pProtocol.contentHashBody(body) }
                                catch (_: Exception) { continue }
                    val seq = c.optLong("seq", 0L)
                    out.add(holdings.metanet.jinbrowser.PeerCell(
                        seq, "local-$seq", hash, body,
                        c.optString("provenance", "device"),
                        c.optString("nodeId", local).ifEmpty { local }, seq))
                }
            } catch (_: Exception) {}
            return out
        }
        override fun tipSeq(): Long = try { court.ledgerSeq.get() } catch (_: Exception) { 0L }
    }

    /** The local [PeerStore] as a [holdings.metanet.jinbrowser.PeerStoreLike] for the LAN server;
     * known peers resume from their durable cursor. */
    private fun peerStoreAdapter(store: holdings.metanet.jinbrowser.PeerStore) =
        object : holdings.metanet.jinbrowser.PeerStoreLike {
            override fun helloPeer(nodeId: String, devicePubKey: String, ledgerTipSeq: Long,
                                   shardSpec: org.json.JSONObject?)
                : holdings.metanet.jinbrowser.PeerStoreLike.HelloOutcome = try {
                when (val o = store.helloPeer(nodeId, devicePubKey, ledgerTipSeq = ledgerTipSeq)) {
                    is holdings.metanet.jinbrowser.HelloOutcome.Pinned ->
                        holdings.metanet.jinbrowser.PeerStoreLike.HelloOutcome(true, null,
                            store.cursorFor(nodeId))
                    is holdings.metanet.jinbrowser.HelloOutcome.PinConflict ->
                        holdings.metanet.jinbrowser.PeerStoreLike.HelloOutcome(false, "PIN_CONFLICT",
                            store.cursorFor(nodeId))
                    is holdings.metanet.jinbrowser.HelloOutcome.Rejected ->
                        holdings.metanet.jinbrowser.PeerStoreLike.HelloOutcome(false, o.reason, 0L)
                }
            } catch (e: Exception) {
                holdings.metanet.jinbrowser.PeerStoreLike.HelloOutcome(false, e.javaClass.simpleName, 0L)
            }
            override fun cursorFor(peerId: String): Long = try { store.cursorFor(peerId) } catch (_: Exception) { 0L }
            override fun advanceCursor(peerId: String, acceptedSeqs: List<Long>) {
                try { store.advanceCursor(peerId, acceptedSeqs) } catch (_: Exception) {}
            }
        }

    /** Import the .jsonl bundles under the app-private bundles directory in sorted-filename order.
     * A bundle whose report is ok is remembered by file stem and not imported again; a failing
     * bundle stays eligible for the next run. */
    private fun importBundlesOnce() {
        val dir = java.io.File(filesDir, "bundles").apply { mkdirs() }
        val files = dir.listFiles { _, n -> n.endsWith(".jsonl") }.orEmpty().sortedBy { it.name }
        if (files.isEmpty()) return
        val p = getSharedPreferences(PREFS_P2P, Context.MODE_PRIVATE)
        val done = p.getStringSet("imported_bundles", emptySet())?.toMutableSet() ?: mutableSetOf()
        val cellStore = object : CellStore {
            override fun hasContentHash(h: String) = try { court.hasContentHash(h) } catch (_: Exception) { false }
            // Stores a bundle cell in the local court; false when it is too short, a duplicate, or fails.
            override fun storeImported(body: Map<String, Any?>, meta: ImportMeta): Boolean {
                return try {
                    val course = (body["course"] as? String) ?: ""
                    val stmt = ((body["statement"] as? String) ?: "").trim()
                    if (stmt.length < 20) return false
                    val cite = (body["citation"] as? String) ?: ""
                    val s = course.take(120).ifEmpty { stmt.split(" ").take(4).joinToString(" ").take(120) }
                    val src = "server:corpus" + if (cite.isNotEmpty()) " $cite" else ""
                    val hash = holdings.metanet.jinbrowser.P2pProtocol.contentHashBody(
                        holdings.metanet.jinbrowser.P2pProtocol.phoneCellBody(s, stmt.take(2000), src))
                    court.storePeerCell(s, stmt.take(2000), src, meta.provenance,
                        meta.originNodeId, meta.originSeq, hash) != null
                } catch (_: Exception) { false }
            }
        }
        for (f in files) {
            val id = f.nameWithoutExtension                       // bundle id = file stem
            if (id in done) continue                              // already imported
            val report = try { BundleImport.importBundle(f, ImportOpts(), cellStore) }
                         catch (_: Exception) { continue }
            if (report.ok) {
                done.add(id)
                p.edit().putStringSet("imported_bundles", done).apply()
            }
        }
    }

    /** SCOUT ONE SOURCE: fetch the next web source, extract claims, store the long enough ones
     * in the local court and queue them for upload (queue capped at 5000). */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    private fun scout() {
        val source = WebScout.nextSource()
        val page = WebScout.fetch(source) ?: return
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_FETCHED, WebScout.pagesFetched.get()).apply()
        for (c in WebScout.extract(source, page)) {
            val claim = c.optString("claim", "").trim()
            if (Regex("").split(claim).size >= 4 && claim.length >= 20) {
                c.put("nodeId", peerId)
                peerOutbox.add(court.store(c))
            }
        }
        while (peerOutbox.size > 5000) peerOutbox.poll()
    }

    /** FOUNDATION SYNC: one best-effort pass over the server's learned cells. Each entry of at
     *  least 20 characters is stored in the local court with provenance "learned"; the stored
     *  count and time are recorded. Any failure just waits for the next cycle. */
    @Throws(NoSuchAlgorithmException::class)
    private fun syncFoundationOnce() {
        val base = "https://court.example".trimEnd(*charArrayOf())
        val raw: String = try {
            val conn = (java.net.URL("$base/v1/court/reason/learn/cells").openConnection()
                as java.net.HttpURLConnection).apply { connectTimeout = 15_000; readTimeout = 60_000 }
            try {
                if (conn.responseCode != 200) return
                conn.inputStream.bufferedReader().readText()
            } finally { conn.disconnect() }
        } catch (_: Exception) { return }
        val cells = try {
            org.json.JSONObject(raw).optJSONArray("cells")
        } catch (_: Exception) { return } ?: return
        var stored = 0
        for (i in 0 until cells.length()) {
            val c = cells.optJSONObject(i) ?: continue
            val claim = c.optString("", "").trim()
            if (claim.length < 20) continue
            val subj = claim.split(" ").take(6).joinToString(" ").take(120)
            val sourceTag = c.optJSONObject("")?.optString("source_id", "")?.let { g ->
                if (g.isEmpty()) "" else " $g"
            } ?: ""
            val src = "court:learned$sourceTag"
            val hash = holdings.metanet.jinbrowser.P2pProtocol.contentHashBody(
                holdings.metanet.jinbrowser.P2pProtocol.phoneCellBody(subj, claim.take(2000), src.take(200)))
            val ok = try { court.storePeerCell(subj, claim.take(2000), src.take(200),
                "learned", "court", 0L, hash) != null } catch (_: Exception) { false }
            if (ok) stored++
        }
        try {
            getSharedPreferences(PREFS_P2P, Context.MODE_PRIVATE).edit()
                .putInt("learned_cells", stored)
                .putLong("learned_last_ok_at", System.currentTimeMillis()).apply()
        } catch (_: Exception) {}
    }

    /** P2P MESH: one round over the peer origins of the configured bases. Sends our hello, then
     *  syncs by cursor; peer totals, successes and the last error are recorded in prefs. */
    @Throws(NoSuchAlgorithmException::class)
    private fun p2pSyncOnce() {
        val ps = peerStore ?: return
        val me = peerId ?: return
        val shard = holdings.metanet.jinbrowser.ShardPolicy.shardIndexFor(me)
        val p = getSharedPreferences(PREFS_P2P, Context.MODE_PRIVATE)
        val bases = try { JinNative.bases(this) }
            catch (_: Exception) { listOf("https://court.example") }
        val meshBases = bases.map { holdings.metanet.jinbrowser.P2pClient.peerOrigin(it) }.distinct()
        var total = 0; var ok = 0; var lastErr = ""
        for (base in meshBases) {
            total++
            try {
                val r = holdings.metanet.jinbrowser.P2pClient.syncWithPeer(
                    base, holdings.metanet.jinbrowser.SelfInfo(me, buildSelfHello()),
                    ps, p2pCellSink(), holdings.metanet.jinbrowser.JvmHttpTransport(), 200, shard, ShardPolicy.SHARD_COUNT)
                if (r.errors.isEmpty()) ok++ else lastErr = r.errors.lastOrNull() ?: ""
            } catch (e: Exception) {
                // keep the failure type with its message
                lastErr = e.javaClass.simpleName + (e.message?.let { ": $it" } ?: "")
            }
        }
        p.edit().putInt("p2p_peers_total", total).putInt("p2p_peers_ok", ok)
            .putString("p2p_last_error", lastErr).apply()
        if (ok > 0) p.edit().putLong("p2p_last_ok_at", System.currentTimeMillis()).apply()
    }

    @Throws(IOException::class)
    private fun flushToPeer() {
        // Send up to 40 queued cells per tick. Rejected cells (422) are dropped, since they would
        // fail forever; any other status requeues the cell and ends the tick.
        var sent = 0
        while (sent < 40) {
            val cell = peerOutbox.poll() ?: break
            val (code, _) = httpPost("https://court.example/v1/court/nodes/built", cell.toString())
            when (code) {
                200 -> sent++                    // accepted
                422 -> {}                        // cell invalid, drop
                else -> { peerOutbox.add(cell); break }  // requeue and retry later
            }
        }
    }

    /** REGISTER: announce this node, its device, app version and capabilities to the server. */
    @Throws(PackageManager.NameNotFoundException::class, IOException::class, JSONException::class)
    private fun registerPeer(): Boolean {
        val body = JSONObject()
        body.put("nodeId", peerId)
        body.put("platform", "android")
        body.put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        body.put("appVersion", packageManager.getPackageInfo(packageName, 0).versionName)
        body.put("role", "court")
        val caps = JSONObject()
        caps.put("hostSoftware", true)
        caps.put("createCells", true)
        caps.put("webScout", false)
        caps.put("localCourt", true)
        caps.put("cellSync", true)
        caps.put("cellSyncBulk", true)
        body.put("capabilities", caps)
        val (code, reply) = httpPost("https://court.example/v1/court/nodes/register", body.toString())
        if (code == 200) JinNative.learnFromHeartbeat(this, reply)
        return code == 200
    }

    /** HEARTBEAT: post this node's counters; returns the HTTP status. */
    @Throws(IOException::class, JSONException::class)
    private fun heartbeat(): Int {
        val body = JSONObject()
        body.put("nodeId", peerId)
        body.put("platform", "android")
        body.put("", System.currentTimeMillis())
        body.put("cellsBuilt", court.cellCount.get())
        body.put("ledger", court.ledgerSeq.get())
        body.put("pagesFetched", 0)
        val (code, reply) = httpPost("https://court.example/v1/court/nodes/heartbeat", body.toString())
        JinNative.learnFromHeartbeat(this, reply)
        return code
    }

    /** HTTP POST of JSON body, returns (status code, reply body); the body is "" when unreadable. */
    @Throws(IOException::class)
    private fun httpPost(url: String, json: String): Pair<Int, String> {
        val conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = "POST"; setRequestProperty("Content-Type", "application/json")
            doOutput = true; connectTimeout = 8000; readTimeout = 8000
        }
        try {
            conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val body = try { conn.inputStream.bufferedReader().readText() } catch (_: Exception) { "" }
            return code to body
        } finally { conn.disconnect() }
    }

    private fun renewWakeLock() {
        try { wakeLock?.takeIf { it.isHeld }?.release() } catch (_: Exception) {}
        try {
            wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jin:court").apply { acquire(10 * 60_000L) }
        } catch (e: Exception) { CrashLog.record("wakeLock", e) }
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(NotificationChannel(CHANNEL_ID, "Jin Court",
                    NotificationManager.IMPORTANCE_LOW))
    }
    private fun buildNotification(text: String): Notification {
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Jin Court").setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentIntent(open).setOngoing(true).build()
    }
    private fun updateNotification(text: String) {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIF_ID, buildNotification(text))
    }

    override fun onDestroy() {
        scope.cancel(); try { p2pServer?.stop() } catch (_: Exception) {}
        try { wakeLock?.release() } catch (_: Exception) {}; super.onDestroy()
    }

    companion object {
        const val ACTION_START = "holdings.metanet.jinbrowser.HIVE_START"
        const val ACTION_STOP = "holdings.metanet.jinbrowser.HIVE_STOP"
        const val CHANNEL_ID = "jin_hive_node"
        const val NOTIF_ID = 7001
        // Node prefs: node id, last heartbeat time and HTTP status, pages fetched, enabled flag.
        private const val PREFS = "jin_hive_node"
        const val PREFS_P2P = ""
        private const val KEY_ENABLED = "enabled"
        private const val KEY_FETCHED = "pages_fetched"
        private const val KEY_NODE_ID = "node_id"
        private const val KEY_LAST_BEAT = "last_heartbeat_at"
        private const val KEY_LAST_CODE = "last_heartbeat_code"
        fun start(ctx: Context) {
            val i = Intent(ctx, HiveNodeService::class.java).setAction(ACTION_START)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i) else ctx.startService(i)
        }
        fun stop(ctx: Context) {
            ctx.startService(
                Intent(ctx, HiveNodeService::class.java).setAction(ACTION_STOP))
        }
        fun isEnabled(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)
        fun fetched(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_FETCHED, 0L)
        fun nodeId(ctx: Context): String? = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_NODE_ID, null)
        fun lastBeatAt(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_BEAT, 0L)
        fun lastBeatCode(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_LAST_CODE, 0)
    }
}
