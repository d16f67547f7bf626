/*
 * Tests BundleImport.importBundle on bundle files that hold one JSON header line followed by one
 * JSON line per cell. The bundle helper builds the header core (ids, shard spec, cell count and a
 * hash over the cell hashes), signs the canonical form of that core with Ed25519 and writes the
 * header and cells to a temporary file. MapStore records every body the import hands over and
 * answers which content hashes it already holds. The tests check that a good bundle stores only
 * unseen cells, that each kind of tampering fails before anything is stored, and how waived
 * signatures, store refusals and missing files are reported.
 */
package holdings.metanet.jinbrowser

import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class BundleImportTest {

    @get:Rule val tmp = TemporaryFolder()

    /**
     * Hashes placed in hashes make hasContentHash true. storeImported records every call, even
     * when ok is false, and returns ok, so a test can make the store refuse.
     */
    private class MapStore(val hashes: MutableSet<String> = mutableSetOf(), val ok: Boolean = true) : CellStore {
        val stored = mutableListOf<Pair<Map<String, Any?>, ImportMeta>>()
        override fun hasContentHash(h: String) = h in hashes
        override fun storeImported(body: Map<String, Any?>, meta: ImportMeta): Boolean {
            stored += body to meta
            return ok
        }
    }

    /**
     * Header signerPubKey always declares this pair's public key, even when another pair signs,
     * which is how the SIGNATURE_INVALID case is made.
     */
    private val keys: KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val bodyA = mapOf("subject" to "tides", "claim" to "The moon pulls the tides.", "n" to 7)
    private val bodyB = mapOf("subject" to "rain", "claim" to "Clouds drop rain.", "tags" to listOf("w", null))
    /**
     * Hashes of the unforged bodies, used to pre-seed the store and to pin a declared hash onto a
     * forged body.
     */
    private val hashA = P2pProtocol.contentHashBody(bodyA)
    private val hashB = P2pProtocol.contentHashBody(bodyB)

    /**
     * Takes the single cell that buildCells produces for a one-cell batch. Passing hash lets a
     * cell declare a content hash that does not match its body.
     */
    private fun cellLine(seq: Long, body: Map<String, Any?>, hash: String = P2pProtocol.contentHashBody(body)) =
        P2pProtocol.buildCells("b", "node-a", listOf(mapOf(
            "cellId" to "c$seq", "contentHash" to hash, "body" to body,
            "provenance" to "peer", "originNodeId" to "node-a", "originSeq" to seq,
        )), 0).getJSONArray("cells").getJSONObject(0)

    /** A header signed over its core by [signer], declaring the raw 32-byte key of [keys]; then the cells. */
    private fun bundle(cells: List<JSONObject>, hashes: List<String> = cells.map { it.getString("contentHash") },
                       signer: KeyPair? = keys, corpusId: String = "prek12-school"): File {
        val spec = mapOf("corpusId" to corpusId, "shardIndex" to 3, "shardCount" to 16)
        val core = mapOf("bundleId" to "bun-1", "corpusId" to corpusId, "shardSpec" to spec,
            "cellCount" to cells.size, "bundleHash" to P2pProtocol.bundleHash(hashes))
        // shardSpec is put again as a JSONObject so the header holds it as a nested object.
        val header = JSONObject(core).put("shardSpec", JSONObject(spec))
        if (signer != null) {
            val sig = Signature.getInstance("Ed25519").run {
                // Only canon(core) is signed, so the signature and signerPubKey fields added
                // afterwards lie outside the signed bytes.
                initSign(signer.private); update(P2pProtocol.canon(core).toByteArray()); sign()
            }
            // An X.509-encoded Ed25519 public key ends with the raw 32-byte key, so takeLast(32)
            // yields the raw key.
            header.put("signature", b64url(sig)).put("signerPubKey", b64url(keys.public.encoded.takeLast(32).toByteArray()))
        }
        return tmp.newFile().apply { writeText((listOf(header) + cells).joinToString("\n") + "\n") }
    }

    @Test
    fun signedBundleVerifiesAndImportsOnlyNewCells() {
        // Cell 1 is already in the store and cell 3 repeats cell 2's body. MapStore never adds to
        // hashes, so the second duplicate must be caught within the bundle itself: 1 imported and
        // 2 duplicates.
        val store = MapStore(mutableSetOf(hashA))
        val file = bundle(listOf(cellLine(1, bodyA), cellLine(2, bodyB), cellLine(3, bodyB)))

        val r = BundleImport.importBundle(file, ImportOpts(), store)

        assertTrue(r.error, r.ok)
        assertEquals(1, r.imported)
        assertEquals(2, r.duplicates)
        assertEquals(bodyB, store.stored.single().first)
        // Meta comes from cell 2's cellId, provenance, originNodeId and originSeq.
        assertEquals(ImportMeta("c2", "peer", "node-a", 2), store.stored.single().second)
        assertTrue(r.warnings.isEmpty())
    }

    @Test
    fun tamperedOrUntrustedBundleIsRefusedBeforeAnythingIsStored() {
        val a = cellLine(1, bodyA)
        val b = cellLine(2, bodyB)
        // The forged body differs from bodyB only in its claim.
        val forged = bodyB + ("claim" to "Clouds drop gold.")
        val cases = mapOf(
            "CELL_HASH_MISMATCH at line 3" to bundle(listOf(a, cellLine(2, forged, hashB))),
            "BUNDLE_HASH_MISMATCH" to bundle(listOf(a, cellLine(2, forged)), listOf(hashA, hashB)),
            "SIGNATURE_INVALID" to bundle(listOf(a, b), signer = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()),
            "CELL_COUNT_MISMATCH" to bundle(listOf(a, b)).apply { appendText(cellLine(3, mapOf("x" to 1)).toString()) },
            "CORPUS_ID_MISMATCH" to bundle(listOf(a, b), corpusId = "other"),
            "SIGNATURE_MISSING" to bundle(listOf(a, b), signer = null),
        )
        for ((error, file) in cases) {
            val store = MapStore()
            val r = BundleImport.importBundle(file, ImportOpts(), store)
            assertFalse(error, r.ok)
            // startsWith is used because messages can carry detail after the code, such as the
            // line number.
            assertTrue(r.error, r.error!!.startsWith(error))
            // An empty store shows that every check runs before the first storeImported call.
            assertTrue(store.stored.isEmpty())
        }
    }

    @Test
    fun waivedSignatureImportsWithAWarningWhileAStoreRefusalOrMissingFileFails() {
        val file = bundle(listOf(cellLine(1, bodyA)), signer = null)

        // With verifySignature false, an unsigned bundle imports and reports exactly one warning.
        val r = BundleImport.importBundle(file, ImportOpts(verifySignature = false), MapStore())
        assertTrue(r.error, r.ok)
        assertEquals(1, r.warnings.size)

        val refused = BundleImport.importBundle(file, ImportOpts(verifySignature = false), MapStore(ok = false))
        assertEquals("STORE_REJECTED at line 2 (store returned false)", refused.error)
        // A missing file yields ok false rather than an exception.
        assertFalse(BundleImport.importBundle(File(tmp.root, "none"), ImportOpts(), MapStore()).ok)
    }
}
