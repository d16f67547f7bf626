/*
 * Covers the peer-to-peer message format and the peer trust store. Each message made by a
 * P2pProtocol builder is turned into text and parsed back by wire() before it is validated, so
 * checks run on what a peer would actually receive. A failed validation carries a reason string,
 * and the tests compare it exactly. Content hashing is checked to ignore key order and number form
 * but to catch changed values. A LAN server is restarted on the same object, and PeerStore is
 * checked to pin keys on first use, persist them to disk and refuse bad input.
 */
package holdings.metanet.jinbrowser

import java.math.BigDecimal
import java.math.BigInteger
import java.net.URL
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class P2pProtocolTest {

    /**
     * Each test gets a fresh, empty directory, so every PeerStore starts with no peers.
     */
    @get:Rule val tmp = TemporaryFolder()

    private val ok = P2pProtocol.Validation.Ok
    /**
     * Round-trips a message through its string form; the result is nullable, which is why callers
     * use !!.
     */
    private fun wire(o: Any) = P2pProtocol.parseObject(o.toString())
    /**
     * The cast throws, failing the test, if the validation actually passed.
     */
    private fun err(v: P2pProtocol.Validation) = (v as P2pProtocol.Validation.Err).reason

    @Test
    fun helloWantCellsAndAckSurviveTheWireAndValidate() {
        val hello = wire(P2pProtocol.buildHello("node-a", "AbC_-9", 42, "prek12-school", 3, 16))
        val want = wire(P2pProtocol.buildWant("node-a", 42, 1000))
        // The body includes a double and a nested null to show that both survive the wire and the
        // hash.
        val body = mapOf("claim" to "Tides rise.", "w" to 7.0, "x" to mapOf("n" to null))
        val cells = wire(P2pProtocol.buildCells("bun", "node-a",
            listOf(mapOf("seq" to 1L, "contentHash" to P2pProtocol.contentHashBody(body), "body" to body)), 2))
        val ack = wire(P2pProtocol.buildAck("node-b", "bun", listOf(1L), listOf(mapOf("seq" to 2L))))

        assertEquals(ok, P2pProtocol.validateHello(hello))
        assertEquals(ok, P2pProtocol.validateWant(want))
        // A limit of 1000 comes back as 500, the top of the 1..500 range that the validator
        // enforces below.
        assertEquals(500L, want!!["limit"])
        assertEquals(ok, P2pProtocol.validateCells(cells))
        @Suppress("UNCHECKED_CAST")
        assertEquals(ok, P2pProtocol.verifyCellHash((cells!!["cells"] as List<Map<String, Any?>>)[0]))
        assertEquals(ok, P2pProtocol.validateAck(ack))
    }

    @Test
    fun malformedMessagesAreRejectedWithTheFirstFailingReason() {
        val hello = wire(P2pProtocol.buildHello("node-a", "key", 0, "c"))!!
        // Each case replaces one field of an otherwise valid hello, so the reason names exactly
        // that field.
        assertEquals("nodeId invalid", err(P2pProtocol.validateHello(hello + ("nodeId" to "-a"))))
        assertEquals("protocolVersion mismatch: want 1", err(P2pProtocol.validateHello(hello + ("protocolVersion" to 2L))))
        // A blank corpusId counts as missing.
        assertEquals("shardSpec.corpusId required", err(P2pProtocol.validateHello(hello + ("shardSpec" to mapOf("corpusId" to "")))))

        val want = mapOf("type" to "WANT", "nodeId" to "n", "afterSeq" to 0L, "limit" to 1L)
        assertEquals("limit must be 1..500", err(P2pProtocol.validateWant(want + ("limit" to 501L))))
        // 1.5 is non-negative but not an integer, so it fails.
        assertEquals("afterSeq must be a non-negative integer", err(P2pProtocol.validateWant(want + ("afterSeq" to 1.5))))

        val ack = wire(P2pProtocol.buildAck("n", "b", listOf(1L), emptyList()))!!
        assertEquals("rejected must be an array of {seq, reason?}",
            err(P2pProtocol.validateAck(ack + ("rejected" to listOf(mapOf("reason" to "x"))))))
        // Text whose top level is an array is not accepted as a HELLO object.
        assertEquals("HELLO must be an object", err(P2pProtocol.validateHello(P2pProtocol.parseObject("[1]"))))
    }

    @Test
    fun cellHashIgnoresKeyOrderAndNumberFormButNotTampering() {
        val h = P2pProtocol.contentHashBody(mapOf("a" to 1L, "b" to "x"))
        // Swapping key order and writing 1 as 1.0 give the same hash.
        assertEquals(h, P2pProtocol.contentHashBody(linkedMapOf("b" to "x", "a" to 1.0)))
        assertEquals(ok, P2pProtocol.verifyCellHash(mapOf("contentHash" to h, "body" to mapOf("b" to "x", "a" to 1))))
        assertTrue(err(P2pProtocol.verifyCellHash(mapOf("contentHash" to h, "body" to mapOf("a" to 2L, "b" to "x"))))
            .startsWith("contentHash mismatch"))
        // Only lowercase hex is accepted, so uppercasing a valid hash makes it fail the format
        // check before any hashing.
        assertEquals("contentHash must be 64 hex chars",
            err(P2pProtocol.verifyCellHash(mapOf("contentHash" to h.uppercase(), "body" to emptyMap<String, Any>()))))
        // numbers kept big by a parser hash as the same text read as doubles: not cut to a Long, not refused
        val big = P2pProtocol.jsonToMap(JSONObject().put("n", BigInteger("18446744073709551616")).put("f", BigDecimal("1.5")))
        // The integer literal is beyond Long's range.
        assertEquals(P2pProtocol.contentHashBody(wire("{\"n\":18446744073709551616,\"f\":1.5}")!!), P2pProtocol.contentHashBody(big))
    }

    @Test
    fun lanServerAnswersAgainAfterAStopAndAStart() {
        // The stubs serve no cells and accept every hello, so only the status endpoint is
        // exercised.
        val cells = object : CellProvider { override fun cellsAfter(afterSeq: Long, limit: Int) = emptyList<PeerCell>(); override fun tipSeq() = 0L }
        val peers = object : PeerStoreLike {
            override fun cursorFor(peerId: String) = 0L
            override fun advanceCursor(peerId: String, acceptedSeqs: List<Long>) {}
            override fun helloPeer(nodeId: String, devicePubKey: String, ledgerTipSeq: Long, shardSpec: JSONObject?) = PeerStoreLike.HelloOutcome(true, null, 0)
        }
        // Built on port 0; the URL uses localPort() to reach the port the server actually bound.
        val server = P2pLanServer(0, cells, peers, "node-a")
        // Start, stop and start on one object must leave a listening server; finally stops it so
        // the socket is released.
        server.start(); server.stop(); server.start()
        try { assertEquals("node-a", JSONObject(URL("http://127.0.0.1:${server.localPort()}/p2p/status").readText()).getString("nodeId")) }
        finally { server.stop() }
    }

    /**
     * A 256-bit EC key pair, used as the device key.
     */
    private fun p256(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    /**
     * Signs the canonical JSON of {nodeSignKey} with the device's private key and encodes the
     * signature in base64url; this binds a node signing key to the device key.
     */
    private fun binding(device: KeyPair, nodeSignKey: String) = b64url(Signature.getInstance("SHA256withECDSA").run {
        initSign(device.private); update(P2pProtocol.canon(mapOf("nodeSignKey" to nodeSignKey)).toByteArray()); sign()
    })

    @Test
    fun helloPinsOnFirstUseAndFlagsAChangedKeyEvenAfterRestart() {
        val device = p256()
        val key = spkiToB64Url(device.public)
        val store = PeerStore(tmp.root)

        // The first hello with a valid binding creates the peer and pins its device key.
        assertEquals(HelloOutcome.Pinned(created = true),
            store.helloPeer("peer-1", key, "node-key", binding(device, "node-key"), ledgerTipSeq = 5))
        // Same key again without a binding: the existing peer is kept, and its ledger tip moves to
        // 9.
        assertEquals(HelloOutcome.Pinned(created = false), store.helloPeer("peer-1", key, ledgerTipSeq = 9))
        assertEquals("node-key", store.getPeer("peer-1")!!.nodeSignKey)
        // A binding signed over other-key does not cover new-key, so the hello is refused and the
        // stored key stays the same.
        assertEquals(HelloOutcome.Rejected("binding signature invalid"),
            store.helloPeer("peer-1", key, "new-key", binding(device, "other-key")))
        assertEquals("node-key", store.getPeer("peer-1")!!.nodeSignKey)

        // A second store over the same folder reads back what the first one saved.
        val restarted = PeerStore(tmp.root)
        assertEquals(9L, restarted.getPeer("peer-1")!!.ledgerTipSeq)
        // A different device key for an already pinned peer yields a PinConflict that carries the
        // pinned key.
        assertEquals(HelloOutcome.PinConflict(key), restarted.helloPeer("peer-1", spkiToB64Url(p256().public)))
    }

    @Test
    fun helloRejectsABadPeerIdABlankKeyOrAFailedBinding() {
        val store = PeerStore(tmp.root)
        val device = p256()
        val key = spkiToB64Url(device.public)

        // An id with path characters is refused before anything is stored.
        assertEquals(HelloOutcome.Rejected("peerId invalid"), store.helloPeer("../etc", key))
        assertEquals(HelloOutcome.Rejected("devicePubKey empty"), store.helloPeer("peer-1", " "))
        assertEquals(HelloOutcome.Rejected("binding signature invalid"),
            store.helloPeer("peer-1", key, "node-key", binding(device, "other-key")))
        // None of the refused hellos left a peer record behind.
        assertTrue(store.allPeerIds().isEmpty())
    }
}
