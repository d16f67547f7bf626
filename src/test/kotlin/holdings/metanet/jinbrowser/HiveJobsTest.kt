/*
 * Drives the phone's Hive Node under Robolectric: starting it from its screen or from
 * HiveStartTask, syncing cells from the court, serving them to a LAN peer, running a P2P round,
 * importing signed bundles, answering Ask and think/learn from local cells, and showing
 * diagnostics. Tests compare what the court lists over HTTP with what LocalCourt holds on the
 * phone. Services started during a test are tracked in StartedServices, advanced by waitFor
 * together with the main looper, and destroyed after each test. Wi-Fi and charging are set only
 * when a test calls onWifi, so the other tests run with the bulk sync held back.
 */
package holdings.metanet.jinbrowser

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.BatteryManager
import android.os.Looper
import android.widget.EditText
import holdings.metanet.jincore.CrashLog
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Issue 9: this phone's Hive Node, LAN and court P2P, bundles, Ask the founders, think/learn and diagnostics. */
@RunWith(RobolectricTestRunner::class)
class HiveJobsTest {
    /**
     * Fresh directory per test, used as the LocalCourt.forTests root so the local Ask and learn
     * tests start with an empty store that is separate from the app's own.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * A getter, so each use reads the application Robolectric built for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Its running map holds controllers whose get() gives the service and destroy() tears it down;
     * run() is called after each step that may start or stop a service and on every waitFor poll.
     */
    private val services = StartedServices()

    @Before fun setUp() {
        // Runs with the new application before any activity or service is built in the test.
        startStandIns(app)
    }

    /**
     * Destroys every service still tracked, so no node started by one test outlives it.
     */
    @After fun tearDown() = services.running.values.forEach { it.destroy() }

    /** The phone on Wi-Fi and charging: the bulk cell sync runs only then. */
    private fun onWifi() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network a capabilities object with Wi-Fi transport through the
        // ConnectivityManager shadow; the battery shadow below reports charging.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIsCharging(true)
    }

    private fun waitFor(what: String, ok: () -> Boolean) {
        // At most 300 polls with a 50 ms sleep each, about 15 seconds. ok() is checked before the
        // first sleep, and each round idles the main looper and runs the services so posted work
        // and service steps make progress.
        repeat(300) { if (ok()) return; Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); services.run() }
        fail("timed out waiting for $what")
    }

    /**
     * Reads only the status code, so a 4xx answer gives its number here instead of failing the way
     * reading the body would.
     */
    private fun code(url: String) = (URL(url).openConnection() as HttpURLConnection).responseCode
    /**
     * HttpURLConnection throws IOException when the body of a non-2xx answer is read, which is why
     * the LAN status poll wraps this in runCatching.
     */
    private fun get(url: String) = JSONObject((URL(url).openConnection() as HttpURLConnection).inputStream.bufferedReader().readText())
    private fun courtCells() = get("https://court.example/v1/court/reason/learn/cells").getJSONArray("cells").length()
    /**
     * False when the node has no id yet (null == true is false). Otherwise true only when the
     * court's sync endpoint answers 200 for that id.
     */
    private fun registered() = HiveNodeService.nodeId(app)?.let { code("https://api.example/v1/court/nodes/sync?nodeId=$it&limit=1") == 200 } == true
    /**
     * Builds a new LocalCourt on each call, so every poll reads the current count.
     */
    private fun held() = LocalCourt(app).cellCount.get()

    /** Starts the node as HiveStartTask does and waits until the court knows it. */
    private fun startNode(): HiveNodeService {
        HiveStartTask(app)()
        services.run()
        waitFor("registration") { registered() }
        // single() fails unless exactly one service is running, which makes sure the registration
        // came from one node.
        return services.running.values.single().get() as HiveNodeService
    }

    @Test fun hiveNodeScreenStartsTheNodeWhichRegistersSyncsAndAcks() {
        onWifi()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.open(ROUTE_PHONE_HIVE)
        // Checked before any tap: the screen opens before the node has registered.
        assertTrue(texts(a.content).contains("Not registered yet"))
        tap(a.content, "On"); services.run()              // stops the node
        a.rerender(); tap(a.content, "Off"); services.run() // starts it again
        // With Wi-Fi and charging set, the bulk sync copies the court's cells until the counts
        // match exactly.
        waitFor("cells from the court") { held() == courtCells().toLong() }
        a.rerender()
        val s = texts(a.content)
        val id = HiveNodeService.nodeId(app)!!
        // The screen list is the assertion message, so a failure shows what was rendered.
        assertTrue(s.toString(), s.containsAll(listOf(id, "Cells held", courtCells().toString(), "Bulk")) && "None yet" !in s)
        // Once the node acknowledges the cells, the court's sync list for this node comes back
        // empty.
        waitFor("the sync ack") { get("https://api.example/v1/court/nodes/sync?nodeId=$id").getJSONArray("cells").length() == 0 }
    }

    @Test fun lanPeerPullsVerifiedCellsAndAChangedKeyIsRefused() {
        onWifi()
        startNode()
        waitFor("cells") { held() > 0 }
        val id = HiveNodeService.nodeId(app)!!
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // Rebuilds the advertised name: "jin-hive-" plus the node id with everything except
        // letters, digits and '-' removed, cut to 32 characters. For example, id "ab_c.1" gives
        // "jin-hive-abc1". A registration listener for that name and type means the service was
        // advertised.
        waitFor("advertised") { nsd.getRegistrationListener(NsdServiceInfo().apply { serviceName = "jin-hive-" + id.filter { it.isLetterOrDigit() || it == '-' }.take(32); serviceType = P2pLanDiscovery.SERVICE_TYPE }) != null }
        val lan = "http://127.0.0.1:${P2pLanServer.DEFAULT_PORT}/p2p"
        // Polls until the LAN server answers status with this node's id; runCatching absorbs the
        // IOException thrown while it is not yet listening.
        waitFor("the LAN server") { runCatching { get("$lan/status") }.getOrNull()?.optString("nodeId") == id }
        val t = JvmHttpTransport()
        // A peer that presents "peer-1" with device key "key-a" and ledger tip seq 0.
        val hello = JSONObject().put("nodeId", "peer-1").put("protocolVersion", 1).put("devicePubKey", "key-a").put("ledgerTip", JSONObject().put("seq", 0))
        // post returns a pair, with the status code in first and the body in second.
        assertEquals(id, JSONObject(t.post("$lan/hello", hello.toString()).second).getJSONObject("hello").getString("nodeId"))
        // Asks for up to 50 cells after seq 0. The same request is reused after the ack.
        val want = JSONObject().put("nodeId", "peer-1").put("afterSeq", 0).put("limit", 50).toString()
        val cells = JSONObject(t.post("$lan/want", want).second)
        val got = (0 until cells.getJSONArray("cells").length()).map { P2pProtocol.jsonToMap(cells.getJSONArray("cells").getJSONObject(it)) }
        assertEquals(held(), got.size.toLong())
        // Each served cell must pass its content-hash check, name this node as origin and carry
        // provenance "device".
        got.forEach { assertEquals(P2pProtocol.Validation.Ok, P2pProtocol.verifyCellHash(it)); assertEquals(id, it["originNodeId"]); assertEquals("device", it["provenance"]) }
        // Acknowledges every received seq under the bundleId from the want reply.
        val ack = JSONObject().put("nodeId", "peer-1").put("bundleId", cells.getString("bundleId")).put("acceptedSeqs", JSONArray(got.map { it["seq"] }))
        assertEquals(200, t.post("$lan/ack", ack.toString()).first)
        // After the ack, the same want returns no cells, so acknowledged seqs are not sent to
        // peer-1 again.
        assertEquals(0, JSONObject(t.post("$lan/want", want).second).getJSONArray("cells").length())
        // hello.put changes the hello object itself. The same peer id now presents key-b, and the
        // node refuses it with 403 PIN_CONFLICT because peer-1 was first seen with key-a.
        val changed = t.post("$lan/hello", hello.put("devicePubKey", "key-b").toString())
        assertEquals(403, changed.first); assertEquals("PIN_CONFLICT", JSONObject(changed.second).getString("error"))
    }

    @Test fun p2pRoundWithTheCourtBasesPullsTheStandInsCells() {
        val node = startNode()                             // not on Wi-Fi: the cell sync waits, so cells come by P2P only
        assertEquals(0L, held())
        // Calls the private p2pSyncOnce through reflection, so one P2P round runs on this thread
        // and its result can be checked without waiting.
        HiveNodeService::class.java.getDeclaredMethod("p2pSyncOnce").apply { isAccessible = true }.invoke(node)
        assertEquals(courtCells().toLong(), held())
        val p = app.getSharedPreferences(HiveNodeService.PREFS_P2P, 0)
        // The last stored error is the assertion message. Exactly one peer must have answered
        // successfully.
        assertEquals(p.getString("p2p_last_error", null), 1, p.getInt("p2p_peers_ok", 0))
        // The newest cell records a source starting with "server:corpus", so it came from the
        // court's corpus and not from this device.
        assertTrue(LocalCourt(app).recentCells(1).getJSONObject(0).getString("source").startsWith("server:corpus"))
    }

    /**
     * JUnit builds a new test instance per test, so each test signs with its own Ed25519 key pair.
     */
    private val signer = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    /**
     * URL-safe Base64 with the padding removed.
     */
    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    /** A bundle signed over its header's core, of cells {course, statement, citation}; [tamper] edits a cell after hashing. */
    private fun bundle(name: String, statements: List<String>, tamper: Boolean = false) {
        // contentHash is computed over the original body. With tamper set, the stored body has "!"
        // appended to the statement (map + pair replaces the key), so the stored body no longer
        // matches its hash.
        val cells = statements.mapIndexed { i, s ->
            val body = mapOf("course" to "tides", "statement" to s, "citation" to "almanac")
            JSONObject().put("cellId", "c$i").put("contentHash", P2pProtocol.contentHashBody(body)).put("provenance", "bundle")
                .put("originNodeId", "node-a").put("originSeq", i + 1L).put("body", JSONObject(if (tamper) body + ("statement" to "$s!") else body))
        }
        val spec = mapOf("corpusId" to "prek12-school", "shardIndex" to 0, "shardCount" to 16)
        // Only these fields are signed. bundleHash is taken over the cells' content hashes in file
        // order.
        val core = mapOf("bundleId" to name, "corpusId" to "prek12-school", "shardSpec" to spec, "cellCount" to cells.size,
            "bundleHash" to P2pProtocol.bundleHash(cells.map { it.getString("contentHash") }))
        // The signature covers the bytes of P2pProtocol.canon(core), so signature and
        // signerPubKey, which are added after it, are outside what is signed.
        val sig = Signature.getInstance("Ed25519").run { initSign(signer.private); update(P2pProtocol.canon(core).toByteArray()); sign() }
        val header = JSONObject(core).put("shardSpec", JSONObject(spec)).put("signature", b64(sig))
            .put("signerPubKey", b64(signer.public.encoded.takeLast(32).toByteArray()))
        // Writes filesDir/bundles/<name>.jsonl with the header on the first line and one cell per
        // line after it.
        File(app.filesDir, "bundles").apply { mkdirs() }.resolve("$name.jsonl").writeText((listOf(header) + cells).joinToString("\n") + "\n")
    }

    @Test fun signedBundleIsImportedOnTheNextRoundAndATamperedOneLeftOut() {
        bundle("good", listOf("The moon pulls the ocean tides twice a day.", "Spring tides come at the full and new moon."))
        bundle("bad", listOf("The tides are made by the wind alone, always."), tamper = true)
        startNode()
        val p = app.getSharedPreferences(HiveNodeService.PREFS_P2P, 0)
        // The set does not exist until the first import round has run.
        waitFor("the bundle") { p.getStringSet("imported_bundles", null) != null }
        assertEquals(setOf("good"), p.getStringSet("imported_bundles", null))
        // Exactly the two cells of the good bundle. None of the tampered cells are stored.
        assertEquals(2L, held())
        // The refused bundle's file is still on disk after the round.
        assertTrue(File(app.filesDir, "bundles/bad.jsonl").isFile)
    }

    @Test fun askTheFoundersGetsTheCourtsCitedAnswerKeepsTheLogAndTheDraft() {
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = ctl.get()
        a.open("ask")
        // Tapping Ask with an empty field adds nothing to the log.
        tap(a.content, "Ask")                              // empty: nothing is sent
        assertTrue(a.askLog.isEmpty())
        (find(a.content) { it is EditText } as EditText).setText("What is two plus two?")
        a.rerender()
        // The typed draft survives a rerender.
        assertEquals("What is two plus two?", (find(a.content) { it is EditText } as EditText).text.toString())
        tap(a.content, "Ask")
        // Each log entry pairs the question with its answer, and second is null until the answer
        // arrives.
        waitFor("the answer") { a.askLog.single().second != null }
        val s = texts(a.content)
        // A cited cell is shown on a line starting "↳ cell-".
        assertTrue(s.toString(), "Two plus two is four." in s && s.any { it.startsWith("↳ cell-") })
        ctl.recreate()
        // The log survives recreating the activity.
        assertEquals("What is two plus two?", ctl.get().askLog.single().first)
    }

    @Test fun withTheCourtSilentAskAnswersFromLocalCellsWithCitationsOrAbstains() {
        val c = LocalCourt.forTests(tmp.root)
        c.store(JSONObject().put("subject", "tides").put("claim", "The moon pulls the ocean tides twice a day.").put("source", "a"))
        c.store(JSONObject().put("subject", "tides").put("claim", "Ocean tides follow the pull of the moon.").put("source", "b"))
        // A transport that throws IOException on any call, so AskClient has to answer without the
        // court.
        val silent = { _: String, _: Int -> throw IOException("no route to the court") }
        val ans = AskClient.ask("Why do ocean tides follow the moon?", { it }, File(tmp.root, "cells.jsonl"), silent)
        assertEquals(AskClient.LOCAL_REASON, ans.getString("reason"))
        // Both stored cells are cited. Their ids "seq:1" and "seq:2" follow the order they were
        // stored in.
        assertEquals(listOf("seq:1", "seq:2"), (0 until 2).map { ans.getJSONArray("steps").getJSONObject(it).getString("cell_id") }.sorted())
        val none = AskClient.ask("What is the capital of France?", { it }, File(tmp.root, "cells.jsonl"), silent)
        // With no matching local cell, the answer abstains and lists no steps.
        assertTrue(none.getBoolean("abstained")); assertEquals(0, none.getJSONArray("steps").length())
    }

    @Test fun learnStoresOnlyCorroboratedEvidenceAndThinkAnswersFromIt() {
        val c = LocalCourt.forTests(tmp.root)
        val q = "Why do ocean tides follow the moon?"
        val user = LearnLoop.Evidence.UserText("Ocean tides follow the moon because its gravity pulls the water.")
        // User text alone builds no cell, and think still abstains.
        assertEquals(0, c.learn(q, listOf(user)).cellsBuilt)
        assertEquals(0L, c.cellCount.get())
        assertTrue(c.think(q).abstained)
        // Peer evidence from "node-b" that agrees with the user text.
        val peer = LearnLoop.Evidence.Peer(listOf(CellSearch.ScoredCell(1, "tides", "The moon's gravity pulls ocean water, so the tides follow the moon.", "p", 3.0)), "node-b")
        val r = c.learn(q, listOf(user, peer))
        // With the peer agreeing, two cells are built. The work log is the assertion message.
        assertEquals(r.workLog.toString(), 2, r.cellsBuilt)
        assertEquals("learned", c.recentCells(1).getJSONObject(0).getString("provenance"))
        val t = c.think(q)
        assertFalse(t.reason, t.abstained); assertTrue(t.citations.isNotEmpty())
    }

    @Test fun diagnosticsShowTheBackendAndTheCrashRecordOrTheEmptyNote() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.open("diagnostics")
        assertTrue(texts(a.content).containsAll(listOf("Court box. Install Jin Code to run the backend on this phone.", "No crash records.")))
        // Records a crash so the home screen has one to point to.
        CrashLog.record("render", IllegalStateException("boom"))
        a.open("home", true)
        // The crash note on home leads to the diagnostics route, which now shows the recorded
        // message.
        tap(a.content, "Tap for technical details")
        assertEquals("diagnostics", a.route)
        assertTrue(texts(a.content).any { "boom" in it })
    }
}
