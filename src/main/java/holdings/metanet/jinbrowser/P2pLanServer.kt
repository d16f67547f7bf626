/*
 * Serves a small HTTP/1.1 JSON protocol over raw sockets so LAN peers can exchange identity, pull
 * ledger cells after a sequence number, and acknowledge the ones they took. start() binds the
 * socket and runs the accept loop on a pool thread, and each accepted connection becomes its own
 * pool task. That task frames one request with readRequest, dispatches it through route to a
 * handler that validates the JSON and calls the store or provider, then writes one response and
 * closes the socket. The running flag, pool and serverSocket are changed only inside the
 * synchronized start/stop, while lastError and lastErrorAt are written from any handler thread.
 */
package holdings.metanet.jinbrowser

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

/**
 * LAN-facing peer protocol HTTP server.
 *
 * Routes:
 *
 *  - `GET  /p2p/status` → node status
 *  - `POST /p2p/hello`  → header (node identity + shard spec); reconcile
 *  - `POST /p2p/want`   → `{nodeId, afterSeq, limit}` → cell bundle `{type:"CELLS"}`
 *  - `POST /p2p/ack`    → `{nodeId, bundleId, acceptedSeqs}` → advance cursor
 *
 * # Failure isolation
 *
 * No handler exception escapes its own wrappers. Each request is wrapped in
 * try/catch that:
 *  - records the error in [lastError],
 *  - writes a well-formed JSON error response or closes the socket if writing fails,
 *  - leaves the accept loop running.
 *
 * Health is published through [lastError] + [isRunning].
 */
class P2pLanServer(
    port: Int = DEFAULT_PORT,
    private val provider: CellProvider,
    private val store: PeerStoreLike,
    private val selfNodeId: String = "unregistered",
    private val selfPubKeyB64: String? = null,
    private val selfShardSpec: JSONObject? = null,
) {
    /**
     * With port 0, ServerSocket picks a free ephemeral port, and localPort() then reports the real
     * one.
     */
    private val bindPort: Int = port
    /**
     * The accept loop thread reads this flag on every pass, so it must be safe to read across
     * threads.
     */
    private val running = AtomicBoolean(false)
    /**
     * Runs both the accept loop and every connection task, creating threads as needed.
     */
    private var pool: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Null before the first start() and after stop().
     */
    private var serverSocket: ServerSocket? = null

    /**
     * Volatile because handler threads write it while other threads read it for health checks.
     */
    @Volatile
    var lastError: String? = null
        private set

    @Volatile
    var lastErrorAt: Long = 0L
        private set

    val isRunning: Boolean get() = running.get()

    /**
     * Returns -1 before start(), after stop(), or if the socket cannot report a port.
     */
    fun localPort(): Int = try { serverSocket?.localPort ?: -1 } catch (_: Exception) { -1 }

    @Synchronized
    fun start() {
        // Calling start() again while running does nothing.
        if (running.get()) return
        // stop() shut the last pool down; a start after it needs a new one.
        if (pool.isShutdown) pool = Executors.newCachedThreadPool()
        // Binding happens on the caller's thread, so a bind failure throws to the caller before
        // running is set.
        val ss = ServerSocket(bindPort)
        serverSocket = ss
        running.set(true)
        // The socket is passed in rather than read from the field, so the loop keeps its own
        // socket even after stop() nulls the field.
        pool.submit { acceptLoop(ss) }
    }

    @Synchronized
    fun stop() {
        // Clearing the flag before closing means the accept exception that close() causes is not
        // recorded as an error.
        running.set(false)
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
        // Interrupts pool threads and drops queued tasks; start() later builds a fresh pool.
        pool.shutdownNow()
    }

    private fun acceptLoop(ss: ServerSocket) {
        while (running.get()) {
            // Contract: an accept failure must not tear down the accept loop.
            // Log and continue.
            try {
                val socket: Socket = ss.accept()
                // Bounds every blocking read to 15 s; a stalled client gets a timeout exception,
                // which is recorded at the catch below.
                socket.soTimeout = SO_TIMEOUT_MS
                // Exactly one request is served per connection, because the finally block closes
                // the socket after one response.
                pool.submit {
                    try {
                        handle(socket)
                    } catch (e: Exception) {
                        noteError("connection failed: ${e.javaClass.simpleName}: ${e.message}")
                    } finally {
                        try { socket.close() } catch (_: Exception) {}
                    }
                }
            } catch (e: Exception) {
                // After stop(), accept throws because its socket was closed; running is false
                // then, so that case is not logged.
                if (running.get()) noteError("accept failed: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    private fun noteError(msg: String) {
        lastError = msg
        lastErrorAt = System.currentTimeMillis()
    }

    /**
     * A parse exception becomes 400 with its message, and null (the stream ended before any byte)
     * becomes 400 "empty request". An exception while writing the response reaches the catch in
     * acceptLoop.
     */
    private fun handle(s: Socket) {
        val req = try {
            readRequest(s.getInputStream())
        } catch (e: Exception) {
            writeResponse(s, 400, jsonError("bad request: ${e.message}"))
            return
        } ?: run {
            writeResponse(s, 400, jsonError("empty request"))
            return
        }
        // Handlers return their own 4xx/500 codes for expected failures; only an unexpected throw
        // gets here and turns into a generic 500.
        val (code, body) = try {
            route(req)
        } catch (e: Exception) {
            noteError("route ${req.method} ${req.path}: ${e.javaClass.simpleName}: ${e.message}")
            500 to jsonError("internal error")
        }
        writeResponse(s, code, body)
    }

    // -----------------------------------------------------------------------
    // Routes
    // -----------------------------------------------------------------------

    private fun route(req: Request): Pair<Int, String> {
        // The query string is ignored. Any other method and path combination gets 404.
        val pathOnly = req.path.substringBefore("?")
        return when {
            req.method == "GET"  && pathOnly == "/p2p/status" -> 200 to statusBody()
            req.method == "POST" && pathOnly == "/p2p/hello"  -> handleHello(req)
            req.method == "POST" && pathOnly == "/p2p/want"   -> handleWant(req)
            req.method == "POST" && pathOnly == "/p2p/ack"    -> handleAck(req)
            else -> 404 to jsonError("not found")
        }
    }

    private fun statusBody(): String {
        val resp = JSONObject()
        resp.put("ok", true)
        resp.put("nodeId", selfNodeId)
        resp.put("protocolVersion", PROTOCOL_VERSION)
        // A failing provider is reported as tip 0 rather than failing the status call.
        resp.put("tipSeq", safeTip())
        resp.put("port", localPort())
        return resp.toString()
    }

    /**
     * Checks run in order: JSON, nodeId, exact protocolVersion, then the store. Example:
     * {"nodeId":"a","protocolVersion":1} calls helloPeer("a", "", 0, null), because a missing
     * ledgerTip gives seq 0.
     */
    private fun handleHello(req: Request): Pair<Int, String> {
        val body = parseJsonBody(req) ?: return 400 to jsonError("invalid JSON")
        val nodeId = body.optString("nodeId", "")
        if (nodeId.isEmpty()) return 422 to jsonError("nodeId required")
        val pv = body.optInt("protocolVersion", -1)
        if (pv != PROTOCOL_VERSION) return 422 to jsonError("protocolVersion must be $PROTOCOL_VERSION")
        val devicePubKey = body.optString("devicePubKey", "")
        val tip = body.optJSONObject("ledgerTip")
        val tipSeq = tip?.optLong("seq", 0L) ?: 0L
        val shardSpec = body.optJSONObject("shardSpec")
        val helloRes = try {
            store.helloPeer(nodeId, devicePubKey, tipSeq, shardSpec)
        } catch (e: Exception) {
            return 500 to jsonError("peer store failed: ${e.message}")
        }
        // A store refusal maps to 403, using the store's message when it gives one.
        if (!helloRes.ok) return 403 to jsonError(helloRes.error ?: "peer rejected")
        val response = JSONObject()
        response.put("ok", true)
        val hello = JSONObject()
        hello.put("nodeId", selfNodeId)
        hello.put("devicePubKey", selfPubKeyB64 ?: JSONObject.NULL)
        hello.put("ledgerTip", JSONObject().also { it.put("seq", safeTip()) })
        // Without a configured spec, one is derived from selfNodeId through ShardPolicy.
        hello.put("shardSpec", selfShardSpec ?: ShardPolicy.shardSpecFor(selfNodeId))
        hello.put("protocolVersion", PROTOCOL_VERSION)
        response.put("hello", hello)
        response.put("yourCursor", helloRes.yourCursor)
        return 200 to response.toString()
    }

    private fun handleWant(req: Request): Pair<Int, String> {
        val body = parseJsonBody(req) ?: return 400 to jsonError("invalid JSON")
        val nodeId = body.optString("nodeId", "")
        if (nodeId.isEmpty()) return 422 to jsonError("nodeId required")
        // A missing afterSeq defaults to -1, which the next check rejects, so the field is
        // effectively required; limit is handled the same way.
        val afterSeq = body.optLong("afterSeq", -1L)
        if (afterSeq < 0) return 422 to jsonError("afterSeq must be a non-negative integer")
        val limit = body.optInt("limit", -1)
        if (limit !in 1..MAX_LIMIT) return 422 to jsonError("limit must be 1..$MAX_LIMIT")

        val cursor = try {
            store.cursorFor(nodeId)
        } catch (e: Exception) {
            return 500 to jsonError("peer store failed: ${e.message}")
        }
        // The larger of the client's position and the stored cursor minus one wins. Example:
        // afterSeq 10, cursor 15 gives 14; afterSeq 20, cursor 15 gives 20. A cursor of 0 gives
        // -1, so afterSeq always wins.
        val effective = max(afterSeq, cursor - 1)
        val cells = try {
            provider.cellsAfter(effective, limit)
        } catch (e: Exception) {
            return 500 to jsonError("cell provider failed: ${e.message}")
        }
        // An empty page echoes effective, so nextSeq never falls below the position that was asked
        // for.
        val toSeq = cells.lastOrNull()?.seq ?: effective
        val bundleId = run {
            // Deterministic, so the same window from the same node always yields the same
            // bundleId; it keeps the first 16 characters of the hash string.
            val hex = P2pProtocol.sha256hex("$selfNodeId:$effective:$toSeq")
            "lan-" + hex.take(16)
        }
        val cellsArr = JSONArray()
        for (c in cells) {
            val o = JSONObject()
            o.put("seq", c.seq)
            o.put("cellId", c.cellId)
            o.put("contentHash", c.contentHash)
            // Cell bodies are arbitrary Kotlin values, so they are converted recursively into
            // org.json types.
            o.put("body", ktToJson(c.body))
            o.put("provenance", c.provenance)
            o.put("originNodeId", c.originNodeId)
            o.put("originSeq", c.originSeq)
            cellsArr.put(o)
        }
        val resp = JSONObject()
        resp.put("ok", true)
        resp.put("type", "CELLS")
        resp.put("bundleId", bundleId)
        resp.put("fromNodeId", selfNodeId)
        resp.put("cells", cellsArr)
        resp.put("nextSeq", toSeq)
        return 200 to resp.toString()
    }

    private fun handleAck(req: Request): Pair<Int, String> {
        val body = parseJsonBody(req) ?: return 400 to jsonError("invalid JSON")
        val nodeId = body.optString("nodeId", "")
        if (nodeId.isEmpty()) return 422 to jsonError("nodeId required")
        val bundleId = body.optString("bundleId", "")
        if (bundleId.isEmpty()) return 422 to jsonError("bundleId required")
        // A missing array counts as an empty list, and the store is still called with it.
        val seqsArr = body.optJSONArray("acceptedSeqs") ?: JSONArray()
        val seqs = ArrayList<Long>(seqsArr.length())
        for (i in 0 until seqsArr.length()) {
            val v = seqsArr.optLong(i, -1L)
            // A non-numeric element reads as -1. One bad value rejects the whole ack before any
            // cursor change.
            if (v < 0) return 422 to jsonError("acceptedSeqs must be non-negative integers")
            seqs.add(v)
        }
        try {
            store.advanceCursor(nodeId, seqs)
        } catch (e: Exception) {
            return 500 to jsonError("peer store failed: ${e.message}")
        }
        val resp = JSONObject()
        resp.put("ok", true)
        // Reports how many seqs were submitted, not what the store actually changed.
        resp.put("advanced", seqs.size)
        return 200 to resp.toString()
    }

    private fun safeTip(): Long = try { provider.tipSeq() } catch (_: Exception) { 0L }

    companion object {
        const val DEFAULT_PORT: Int = 17829
        /** Max body bytes we accept before refusing. */
        private const val MAX_BODY_BYTES: Int = 4 * 1024 * 1024
        /** Header block cap. */
        private const val MAX_HEADER_BYTES: Int = 32 * 1024
        /** Socket-level read timeout in ms. */
        private const val SO_TIMEOUT_MS: Int = 15_000
        /** Max cells we return per /want. */
        const val MAX_LIMIT: Int = 500
        /**
         * Hello requires an exact match, not a minimum.
         */
        const val PROTOCOL_VERSION: Int = 1
    }

    // -----------------------------------------------------------------------
    // HTTP framing — minimal, handcrafted — no framework needed.
    // -----------------------------------------------------------------------

    private data class Request(
        val method: String,
        val path: String,
        val headers: Map<String, String>,
        val body: String,
    )

    /**
     * An empty body becomes {}, so a missing payload produces the handlers' 422 field errors
     * instead of 400. A body that is valid JSON but not an object returns null, which becomes 400.
     */
    private fun parseJsonBody(req: Request): JSONObject? {
        if (req.body.isEmpty()) return JSONObject()
        return try { JSONObject(req.body) } catch (_: Exception) { null }
    }

    /**
     * The request line is split on single spaces and needs at least method and path; the HTTP
     * version is ignored. Header names are lowercased, a later duplicate overwrites an earlier
     * one, and lines without a name before a colon are skipped.
     */
    private fun readRequest(input: InputStream): Request? {
        // Read header block up to blank line.
        val headerBytes = readUntilDoubleCrlf(input) ?: return null
        val headerLines = String(headerBytes, Charsets.US_ASCII).split("\r\n")
        if (headerLines.isEmpty()) return null
        val requestLine = headerLines[0].split(" ")
        if (requestLine.size < 2) throw IllegalArgumentException("malformed request line")
        val method = requestLine[0].uppercase()
        val path = requestLine[1]
        val headers = HashMap<String, String>()
        for (i in 1 until headerLines.size) {
            val line = headerLines[i]
            if (line.isEmpty()) continue
            val colon = line.indexOf(':')
            if (colon <= 0) continue
            headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        // A missing or non-numeric Content-Length means no body is read. Example: 5000000 exceeds
        // 4194304 and is rejected, which becomes a 400.
        val contentLen = headers["content-length"]?.toIntOrNull() ?: 0
        if (contentLen < 0 || contentLen > MAX_BODY_BYTES) {
            throw IllegalArgumentException("content-length out of bounds: $contentLen")
        }
        val bodyBytes = readExactly(input, contentLen)
        // The headers are decoded as ASCII, but the body is decoded as UTF-8.
        return Request(method, path, headers, String(bodyBytes, Charsets.UTF_8))
    }

    /**
     * Reads one byte at a time, so nothing past the header terminator is consumed and the body
     * stays in the stream. It throws once more than 32 KiB is buffered. It returns null only if
     * the stream ends with nothing read; a partial header cut off by the end of stream is returned
     * as it is.
     */
    private fun readUntilDoubleCrlf(input: InputStream): ByteArray? {
        val buf = ByteArrayOutputStream(1024)
        val tail = ByteArray(4)
        var tailLen = 0
        while (true) {
            if (buf.size() > MAX_HEADER_BYTES) throw IllegalArgumentException("header too large")
            val b = input.read()
            if (b < 0) return if (buf.size() > 0) buf.toByteArray() else null
            buf.write(b)
            // Track the last 4 bytes to detect CRLFCRLF.
            if (tailLen < 4) { tail[tailLen++] = b.toByte() } else {
                tail[0] = tail[1]; tail[1] = tail[2]; tail[2] = tail[3]; tail[3] = b.toByte()
            }
            if (tailLen == 4 && tail[0].toInt() == '\r'.code && tail[1].toInt() == '\n'.code &&
                tail[2].toInt() == '\r'.code && tail[3].toInt() == '\n'.code) {
                val bytes = buf.toByteArray()
                // The returned bytes leave out the terminator.
                return bytes.copyOfRange(0, bytes.size - 4)
            }
            // Half-valid shortcut: tolerate LF LF (no CR's from some clients).
            if (tailLen >= 2 && tail[tailLen - 2].toInt() == '\n'.code && tail[tailLen - 1].toInt() == '\n'.code) {
                val bytes = buf.toByteArray()
                return bytes.copyOfRange(0, bytes.size - 2)
            }
        }
    }

    /**
     * Loops because read may return fewer bytes than asked. If the stream ends early it throws,
     * which becomes a 400. With n = 0 it returns an empty array without reading.
     */
    private fun readExactly(input: InputStream, n: Int): ByteArray {
        val out = ByteArrayOutputStream(n.coerceAtLeast(0))
        var remaining = n
        val chunk = ByteArray(8 * 1024)
        while (remaining > 0) {
            val want = minOf(chunk.size, remaining)
            val r = input.read(chunk, 0, want)
            if (r < 0) throw IllegalArgumentException("body truncated: $remaining bytes missing")
            out.write(chunk, 0, r)
            remaining -= r
        }
        return out.toByteArray()
    }

    /**
     * Content-Length counts UTF-8 bytes, not characters. Connection: close matches the socket
     * close in acceptLoop. Codes not listed get the reason phrase "Error".
     */
    private fun writeResponse(s: Socket, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val status = when (code) {
            200 -> "OK"
            400 -> "Bad Request"
            403 -> "Forbidden"
            404 -> "Not Found"
            422 -> "Unprocessable Entity"
            500 -> "Internal Server Error"
            else -> "Error"
        }
        val head = "HTTP/1.1 $code $status\r\n" +
            "Content-Type: application/json; charset=utf-8\r\n" +
            "Content-Length: ${bytes.size}\r\n" +
            "Connection: close\r\n" +
            "\r\n"
        val out = s.getOutputStream()
        out.write(head.toByteArray(Charsets.US_ASCII))
        out.write(bytes)
        out.flush()
    }

    private fun jsonError(msg: String): String {
        val obj = JSONObject()
        obj.put("ok", false)
        obj.put("error", msg)
        return obj.toString()
    }

    /**
     * Map keys become strings through toString. Types org.json cannot store directly fall back to
     * toString. Example: mapOf("a" to listOf(1, null)) becomes {"a":[1,null]}.
     */
    private fun ktToJson(v: Any?): Any {
        return when (v) {
            null -> JSONObject.NULL
            is Map<*, *> -> {
                val obj = JSONObject()
                for ((k, vv) in v) obj.put(k.toString(), ktToJson(vv))
                obj
            }
            is List<*> -> {
                val arr = JSONArray()
                for (x in v) arr.put(ktToJson(x))
                arr
            }
            is Boolean, is Number, is String -> v
            else -> v.toString()
        }
    }
}
