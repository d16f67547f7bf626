/*
 * Imports a newline-delimited bundle file, a JSON header line followed by one JSON cell per line,
 * into a CellStore in two separate reads of the same file. verifyPass reads every line through
 * CountedLineReader and checks header fields, each cell's hash, the cell count, the bundle hash,
 * the corpus pin and optionally an Ed25519 signature. It returns a VerifyResult, and
 * importBundleInner starts the merge read only when that result is ok. During the merge, cells
 * already in the store or already seen in this bundle are skipped, and the rest go to
 * storeImported. Every outcome, including thrown exceptions, comes back as an ImportReport.
 */
package holdings.metanet.jinbrowser

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * BundleImport — bootstrap a CellStore from a Cell Bundle.
 *
 * Order of operations. verify fully → merge on success; nothing hits the
 * store until the entire bundle has verified, signature included. TWO STREAMING
 * PASSES: verify (per-cell re-hash, cell count, bundleHash, corpusId pin,
 * signature check) then merge (skip if present, storeImported).
 *
 * Signature posture. When verifySignature is true, Ed25519 verify via the
 * built-in java.security "Ed25519" SPI. When false, we record a warning and
 * proceed — only safe for pinned-peer session imports where the coordinator
 * already trusts the source.
 */
object BundleImport {

    /**
     * Matches exactly 64 lowercase hex characters; an uppercase or shorter hash fails the format
     * check.
     */
    private val HEX64 = Regex("^[0-9a-f]{64}$")

    // ─── Public entry point ─────────────────────────────────────────────────────

    fun importBundle(bundleFile: File, opts: ImportOpts, store: CellStore): ImportReport {
        // Any Exception from either pass becomes a failed report instead of propagating. This
        // includes a file that cannot be opened and the STORE_LOOKUP_FAILED wrapper thrown by
        // storeHas. Errors that are not Exceptions still propagate.
        return try {
            importBundleInner(bundleFile, opts, store)
        } catch (e: Exception) {
            ImportReport(false, "IMPORT_EXCEPTION: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * The second pass runs only after verifyPass reports ok, and it relies on the header and
     * hashes captured there. The report's bytesRead adds up the bytes counted by both passes.
     */
    private fun importBundleInner(bundleFile: File, opts: ImportOpts, store: CellStore): ImportReport {
        // isFile is false both for a missing path and for a directory, so both give
        // BUNDLE_NOT_FOUND.
        if (!bundleFile.isFile) return ImportReport(false, "BUNDLE_NOT_FOUND: ${bundleFile.path}")

        val warnings = mutableListOf<String>()
        // Warnings are collected here but only reach the success report at the end; failure
        // reports built by fail() carry none.
        val verification = verifyPass(bundleFile, opts, warnings)
        if (!verification.ok) return verification.report
        // On success the header is a VerifiedHeader filled in from the header line, not the blank
        // default from VerifyResult.
        val (header, hashes, totalRead) = verification.let { Triple(it.header, it.hashes, it.bytesRead) }

        // PASS 2 — merge; the header line is skipped
        var imported = 0
        var skipped = 0
        // Tracks hashes stored during this pass, so a cell repeated inside the bundle is stored
        // once and each later copy counts as skipped.
        val seenHashes = HashSet<String>(hashes.size * 2)
        var lineNo = 2
        val mergeInput = FileInputStream(bundleFile)
        val mergeLines = CountedLineReader(mergeInput)
        try {
            // Reads and discards the header line; its bytes still count toward
            // mergeLines.bytesRead.
            mergeLines.readLineBytes()
            while (true) {
                val lb = mergeLines.readLineBytes() ?: break
                val t = String(lb, Charsets.UTF_8)
                // Blank lines advance the line number but are neither imported nor skipped, as in
                // the verify pass.
                if (t.isBlank()) { lineNo++; continue }
                val obj = try { JSONObject(t) } catch (e: Exception) {
                    return ImportReport(false, "CELL_JSON_INVALID at line $lineNo",
                        header.bundleId, header.cellCount, imported, skipped,
                        mergeLines.bytesRead)
                }
                val contentHash = obj.optString("contentHash", "")
                // Skip order: empty hash, then duplicate within this bundle, then a store lookup.
                // The lookup may throw through storeHas and abort the whole import.
                if (contentHash.isEmpty() || seenHashes.contains(contentHash) ||
                    storeHas(store, contentHash)) {
                    skipped++; lineNo++; continue
                }
                @Suppress("UNCHECKED_CAST")
                val body = (jsonToKt(obj.opt("body")) as? Map<String, Any?>) ?: emptyMap()
                val cellId = obj.optString("cellId", "")
                val provenance = obj.optString("provenance", "")
                val originNodeId = obj.optString("originNodeId", "")
                // Absent origin fields default to empty strings and 0.
                val originSeq = obj.optLong("originSeq", 0)
                val meta = ImportMeta(cellId = cellId, provenance = provenance,
                                      originNodeId = originNodeId, originSeq = originSeq)
                val ok: Boolean
                try {
                    // An exception gives STORE_FAILED and a false return gives STORE_REJECTED.
                    // Either one stops the merge without any rollback call, and the report's
                    // imported count tells how many earlier cells this pass stored.
                    ok = store.storeImported(body, meta)
                } catch (e: Exception) {
                    return ImportReport(false,
                        "STORE_FAILED at line $lineNo: ${e.javaClass.simpleName}: ${e.message}",
                        header.bundleId, header.cellCount, imported, skipped,
                        mergeLines.bytesRead)
                }
                if (!ok) {
                    return ImportReport(false,
                        "STORE_REJECTED at line $lineNo (store returned false)",
                        header.bundleId, header.cellCount, imported, skipped,
                        mergeLines.bytesRead)
                }
                // Added only after a successful store, so a rejected cell never marks its hash as
                // seen.
                seenHashes.add(contentHash)
                imported++
                lineNo++
            }
        } finally {
            // Close errors are swallowed so they cannot replace the report or an exception already
            // in flight.
            try { mergeLines.close() } catch (_: Exception) {}
        }
        // For a file of N bytes that both passes read fully, this comes to about 2N.
        val totalBytes = totalRead + mergeLines.bytesRead

        return ImportReport(true, null, header.bundleId, header.cellCount, imported, skipped,
            totalBytes, warnings.toList())
    }

    // ─── Helpers ────────────────────────────────────────────────────────────────

    private fun fail(error: String, bundleId: String = "", cellCount: Int = 0, bytesRead: Long = 0) =
        VerifyResult(false, ImportReport(false, error, bundleId, cellCount, 0, 0, bytesRead))

    /**
     * Checks run in a fixed order: header fields, then each cell line, then the count, bundle
     * hash, corpus pin and finally the signature. The first failure returns through fail(), with
     * the bytes read so far.
     */
    private fun verifyPass(bundleFile: File, opts: ImportOpts, warnings: MutableList<String>): VerifyResult {
        val input = FileInputStream(bundleFile)
        val lines = CountedLineReader(input)
        try {
            // Null only when the file yields no bytes. A file holding just a newline returns an
            // empty line, which then fails as HEADER_NOT_JSON.
            val headerBytes = lines.readLineBytes() ?: return fail("BUNDLE_EMPTY")
            val headerJson = try { JSONObject(String(headerBytes, Charsets.UTF_8)) } catch (e: Exception) {
                return fail("HEADER_NOT_JSON", bytesRead = lines.bytesRead)
            }
            val bundleId = headerJson.optString("bundleId", "")
            val corpusId = headerJson.optString("corpusId", "")
            var cellCount = -1
            // getInt throws for a missing or non-numeric value, so cellCount stays -1 and is
            // rejected below, as are negative declared counts.
            try { cellCount = headerJson.getInt("cellCount") } catch (_: Exception) {}
            val declaredBundleHash = headerJson.optString("bundleHash", "")
            if (bundleId.isEmpty()) return fail("HEADER_BUNDLE_ID_MISSING", bytesRead = lines.bytesRead)
            if (cellCount < 0) return fail("HEADER_CELL_COUNT_INVALID", bundleId, bytesRead = lines.bytesRead)
            // The declared bundle hash must be well-formed before any cell is read.
            if (!HEX64.matches(declaredBundleHash)) return fail("HEADER_BUNDLE_HASH_INVALID", bundleId, bytesRead = lines.bytesRead)

            // The cap only limits the initial allocation for a large declared count; the list
            // still grows past it.
            val contentHashes = ArrayList<String>(cellCount.coerceAtMost(1_000_000))
            var cellsSeen = 0
            var lineNo = 2
            while (true) {
                val lb = lines.readLineBytes() ?: break
                val t = String(lb, Charsets.UTF_8)
                // Blank lines are allowed anywhere among the cells and do not count as cells.
                if (t.isBlank()) { lineNo++; continue }
                val obj = try { JSONObject(t) } catch (e: Exception) {
                    return fail("CELL_JSON_INVALID at line $lineNo", bundleId, cellCount, lines.bytesRead)
                }
                val cellId = obj.optString("cellId", "")
                if (cellId.isEmpty()) return fail("CELL_ID_MISSING at line $lineNo", bundleId, cellCount, lines.bytesRead)
                val contentHash = obj.optString("contentHash", "")
                if (!HEX64.matches(contentHash))
                    return fail("CELL_HASH_FORMAT_INVALID at line $lineNo", bundleId, cellCount, lines.bytesRead)
                // isNull is true for a missing key or JSON null, and the type check rejects
                // arrays, strings and numbers as bodies.
                if (obj.isNull("body") || obj.opt("body") !is JSONObject) {
                    return fail("CELL_BODY_INVALID at line $lineNo", bundleId, cellCount, lines.bytesRead)
                }
                val bodyJson = obj.getJSONObject("body")
                @Suppress("UNCHECKED_CAST")
                val body = jsonToKt(bodyJson) as Map<String, Any?>
                // The hash is recomputed from P2pProtocol.canon of the converted map, not from the
                // raw line text, so it depends on that canonical form rather than on the file's
                // bytes.
                val recomputed = P2pProtocol.sha256hex(P2pProtocol.canon(body))
                if (recomputed != contentHash)
                    return fail("CELL_HASH_MISMATCH at line $lineNo", bundleId, cellCount, lines.bytesRead)
                contentHashes.add(contentHash)
                cellsSeen++
                lineNo++
            }

            val bytesRead = lines.bytesRead
            // Checked only after the whole file is read. For example, a header declaring 3 with
            // two cell lines and a blank line finds 2 and fails.
            if (cellsSeen != cellCount)
                return fail("CELL_COUNT_MISMATCH: header says $cellCount, found $cellsSeen",
                            bundleId, cellCount, bytesRead)

            // bundleHash check: sha256hex of the cell content hashes,
            // newline-joined in file order.
            val recomputedBundleHash = P2pProtocol.sha256hex(contentHashes.joinToString("\n"))
            // For cells with hashes a then b, the expected value is sha256hex of "a\nb" with no
            // trailing newline, so reordering cells changes it.
            if (recomputedBundleHash != declaredBundleHash)
                return fail("BUNDLE_HASH_MISMATCH: header $declaredBundleHash, recomputed $recomputedBundleHash",
                            bundleId, cellCount, bytesRead)

            // corpusId pin matching.
            if (opts.expectedCorpusId != null && corpusId != opts.expectedCorpusId) {
                // Applies only when a pin is given. A header without corpusId yields an empty
                // string, which fails any non-null pin and shows as '' in the error.
                return fail("CORPUS_ID_MISMATCH: expected ${opts.expectedCorpusId}, got '$corpusId'",
                            bundleId, cellCount, bytesRead)
            }

            // optString returns an empty string when the key is absent, and that is turned into
            // null, so an empty value and a missing key are treated alike.
            var signature: String? = headerJson.optString("signature", "")
            if (signature!!.isEmpty()) signature = null
            var signerPubKey: String? = headerJson.optString("signerPubKey", "")
            if (signerPubKey!!.isEmpty()) signerPubKey = null

            // Runs last, so the bundleHash covered by the signature has already been shown to
            // match the cells.
            if (opts.verifySignature) {
                if (signature == null || signerPubKey == null) {
                    return fail("SIGNATURE_MISSING: bundle is unsigned and verifySignature=true",
                                bundleId, cellCount, bytesRead)
                }
                // The signed message covers only these five fields. signature and signerPubKey are
                // not part of it, and a missing shardSpec converts to null.
                val core: Map<String, Any?> = mapOf(
                    "bundleId" to bundleId,
                    "corpusId" to corpusId,
                    "shardSpec" to jsonToKt(headerJson.opt("shardSpec")),
                    "cellCount" to cellCount,
                    "bundleHash" to declaredBundleHash,
                )
                val sigCheck = verifyEd25519(core, signature, signerPubKey)
                if (!sigCheck.ok) {
                    return fail("SIGNATURE_INVALID: ${sigCheck.error}", bundleId, cellCount, bytesRead)
                }
            } else {
                // Does not stop the import; the text only appears in the success report.
                warnings.add("signature verification skipped (verifySignature=false); only acceptable for pinned-peer session imports at coordinator decision")
            }

            // core repeats the field set used for the signature check above.
            val verifiedHeader = VerifiedHeader(
                bundleId = bundleId, corpusId = corpusId, cellCount = cellCount,
                bundleHash = declaredBundleHash,
                core = mapOf(
                    "bundleId" to bundleId, "corpusId" to corpusId,
                    "shardSpec" to jsonToKt(headerJson.opt("shardSpec")),
                    "cellCount" to cellCount, "bundleHash" to declaredBundleHash,
                ),
                signature = signature, signerPubKey = signerPubKey,
            )
            // The ImportReport here is a placeholder; callers read report only when ok is false.
            return VerifyResult(true,
                ImportReport(true), header = verifiedHeader,
                hashes = contentHashes, bytesRead = bytesRead)
        } finally {
            try { lines.close() } catch (_: Exception) {}
        }
    }

    /**
     * Never throws for bad input and returns SigCheck(false, reason) instead.
     */
    private fun verifyEd25519(core: Map<String, Any?>, signatureB64: String,
                              pubKeyB64: String): SigCheck {
        // Ed25519 may be unavailable at the JCA layer; surface a structured
        // error rather than throwing.
        val sigInst = try {
            // A fresh Signature instance per call keeps no state between verifications.
            Signature.getInstance("Ed25519")
        } catch (e: NoSuchAlgorithmException) {
            return SigCheck(false, "ED25519_UNAVAILABLE_ON_PLATFORM")
        }
        return try {
            val pubRaw = B64Url.decode(pubKeyB64)
            // A raw Ed25519 key is 32 bytes; any other decoded size is rejected before key
            // parsing.
            if (pubRaw.size != 32) return SigCheck(false, "signerPubKey must decode to 32 bytes, got ${pubRaw.size}")
            // X.509 SubjectPublicKeyInfo wrap for raw Ed25519 key: 12-byte
            // prefix + 32-byte raw key.
            val spki = ED25519_SPKI_PREFIX + pubRaw
            // The wrapped key passed to the factory is 12 + 32 = 44 bytes.
            val keyFactory = KeyFactory.getInstance("Ed25519")
            val pub = keyFactory.generatePublic(X509EncodedKeySpec(spki))
            val sig = B64Url.decode(signatureB64)
            sigInst.initVerify(pub)
            // The message must be byte-for-byte the canonical UTF-8 text that was signed, so any
            // change to core's fields or to canon makes valid signatures fail.
            val message = P2pProtocol.canon(core).toByteArray(Charsets.UTF_8)
            sigInst.update(message)
            if (sigInst.verify(sig)) SigCheck(true) else SigCheck(false, "signature does not verify against signerPubKey")
        } catch (e: IllegalArgumentException) {
            SigCheck(false, "base64url decode failed: ${e.message}")
        } catch (e: Exception) {
            SigCheck(false, "verify error: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * ASN.1 SubjectPublicKeyInfo prefix for an Ed25519 public key.
     * Hex: 30 2a 30 05 06 03 2b 65 70 03 21 00. Prepend to a 32-byte raw key.
     */
    private val ED25519_SPKI_PREFIX = byteArrayOf(
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00
    )

    /**
     * Lookup failures are rethrown with a prefix and end up as an IMPORT_EXCEPTION report from
     * importBundle.
     */
    private fun storeHas(store: CellStore, h: String): Boolean = try {
        store.hasContentHash(h)
    } catch (e: Exception) {
        // The original exception is kept as the cause.
        throw RuntimeException("STORE_LOOKUP_FAILED: ${e.message}", e)
    }

    /**
     * Converts org.json values to plain Kotlin values: JSONObject → Map,
     * JSONArray → List, JSONObject.NULL → null; other values pass through.
     */
    internal fun jsonToKt(v: Any?): Any? {
        // Both Kotlin null and JSONObject.NULL become null, so a JSON null member stays in the map
        // with a null value.
        if (v == null || v == JSONObject.NULL) return null
        return when (v) {
            is JSONObject -> {
                // LinkedHashMap keeps the order in which keys() returns the keys.
                val map = LinkedHashMap<String, Any?>(v.length())
                val keys = v.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    map[key] = jsonToKt(v.opt(key))
                }
                map
            }
            is JSONArray -> {
                val list = ArrayList<Any?>(v.length())
                // Elements convert recursively, so nested objects inside arrays also become Maps.
                for (i in 0 until v.length()) list.add(jsonToKt(v.opt(i)))
                list
            }
            else -> v
        }
    }

    // ─── Helpers (file-private) ─────────────────────────────────────────────────

    private data class VerifiedHeader(
        val bundleId: String,
        val corpusId: String,
        val cellCount: Int,
        val bundleHash: String,
        val core: Map<String, Any?>,
        val signature: String?,
        val signerPubKey: String?,
    )

    /**
     * The default header and hashes fill every failure result; importBundleInner reads them only
     * after checking ok.
     */
    private data class VerifyResult(
        val ok: Boolean,
        val report: ImportReport,
        val header: VerifiedHeader = VerifiedHeader("", "", 0, "", emptyMap(), null, null),
        val hashes: List<String> = emptyList(),
        val bytesRead: Long = 0,
    )

    /**
     * error is null when ok is true.
     */
    private data class SigCheck(val ok: Boolean, val error: String? = null)

    /**
     * Streaming line reader over raw bytes. Every consumed byte, line
     * terminators included, is counted in `bytesRead`; `\r` is dropped
     * from the returned line content.
     */
    private class CountedLineReader(private val input: InputStream) {
        /**
         * Counts every byte taken from the buffer, including '\n' and dropped '\r' bytes, and only
         * the reader itself can change it.
         */
        var bytesRead: Long = 0
            private set
        private val buf = ByteArray(8192)
        private var pos = 0
        private var len = 0
        private val lineBuf = ByteArrayOutputStream(1024)
        /**
         * Makes close idempotent, so closing twice closes the stream once.
         */
        private var closed = false

        /**
         * Returns an empty array for a blank line and null only at end of input with nothing
         * pending. For "a\r\nb", the first call returns "a" with bytesRead 3, and the second
         * returns "b" at end of input with bytesRead 4.
         */
        fun readLineBytes(): ByteArray? {
            lineBuf.reset()
            while (true) {
                if (pos >= len) {
                    len = input.read(buf)
                    pos = 0
                    // A read of -1, or of 0, is treated as end of input, and any pending partial
                    // last line is returned.
                    if (len <= 0) {
                        return if (lineBuf.size() > 0) lineBuf.toByteArray() else null
                    }
                }
                val b = buf[pos++]
                bytesRead += 1
                if (b == '\n'.code.toByte()) return lineBuf.toByteArray()
                // Every '\r' is dropped, not only one that comes just before '\n'.
                if (b == '\r'.code.toByte()) continue
                lineBuf.write(b.toInt())
            }
        }

        fun close() {
            if (!closed) {
                closed = true
                input.close()
            }
        }
    }

    /**
     * base64url decoder; surrounding whitespace and trailing '=' padding are ignored.
     */
    object B64Url {
        private const val ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

        fun decode(s: String): ByteArray {
            // Padding is removed before decoding, so "AQ==" and "AQ" decode the same.
            val text = s.trim().trimEnd('=')
            if (text.isEmpty()) return ByteArray(0)
            val values = IntArray(text.length)
            for (i in text.indices) {
                // Only the URL-safe alphabet is accepted, so '+' and '/' throw.
                val v = ALPHABET.indexOf(text[i])
                if (v < 0) throw IllegalArgumentException("invalid base64url char '${text[i]}' at index $i")
                values[i] = v
            }
            // Each character carries 6 bits, so 6 characters give 36 / 8 = 4 bytes.
            val outLen = text.length * 6 / 8
            val out = ByteArray(outLen)
            var oidx = 0
            var i = 0
            // For "AQID" the values are 0, 16, 8, 3, so n = 65536 + 512 + 3 = 0x010203, giving
            // bytes 1, 2, 3.
            while (i + 4 <= text.length) {
                val n = (values[i] shl 18) or (values[i + 1] shl 12) or
                        (values[i + 2] shl 6)  or  values[i + 3]
                out[oidx++] = ((n shr 16) and 0xFF).toByte()
                out[oidx++] = ((n shr 8)  and 0xFF).toByte()
                out[oidx++] = ( n         and 0xFF).toByte()
                i += 4
            }
            // Two leftover characters carry one byte and three carry two; "AQ" decodes to the
            // single byte 1.
            val rem = text.length - i
            when (rem) {
                2 -> {
                    val n = (values[i] shl 18) or (values[i + 1] shl 12)
                    out[oidx++] = ((n shr 16) and 0xFF).toByte()
                }
                3 -> {
                    val n = (values[i] shl 18) or (values[i + 1] shl 12) or (values[i + 2] shl 6)
                    out[oidx++] = ((n shr 16) and 0xFF).toByte()
                    out[oidx++] = ((n shr 8)  and 0xFF).toByte()
                }
                // A single leftover character cannot hold a full byte.
                1 -> throw IllegalArgumentException("invalid base64url length")
            }
            // For every accepted length oidx equals outLen. For example, 6 characters fill 3 bytes
            // in the loop plus 1 from the remainder, matching outLen 4.
            return if (oidx == outLen) out else out.copyOf(oidx)
        }
    }
}
