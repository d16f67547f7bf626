package holdings.metanet.jincore

import android.security.keystore.UserNotAuthenticatedException
import android.util.Base64
import com.sun.net.httpserver.HttpServer
import holdings.metanet.jinbrowser.BindingOutcome
import holdings.metanet.jinbrowser.SignoutSessionTask
import holdings.metanet.jinbrowser.makeBinding
import holdings.metanet.jinbrowser.verifyBinding
import holdings.metanet.stubs.AndroidKeyStoreStub
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceSigninTest {
    private var court: HttpServer? = null

    /**
     * Resetting before each test matters: noKeyYet needs an empty keystore, and
     * lockedKeyAsksForAuthentication leaves userAuthenticated false.
     */
    @Before fun keystore() = AndroidKeyStoreStub.install()
    @After fun stop() { court?.stop(0) }

    /** A loopback court answering every POST with [code] and [reply], keeping the last body. */
    private fun court(code: Int, reply: String, got: (String) -> Unit = {}): String {
        // Port 0 lets the system pick a free port, which the returned base URL reads back from the
        // bound address.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { x ->
            got(x.requestBody.readBytes().decodeToString())
            // The length is sent as Content-Length before the body is written, and closing the
            // response stream ends the exchange.
            val b = reply.toByteArray(); x.sendResponseHeaders(code, b.size.toLong()); x.responseBody.use { it.write(b) }
        }
        s.start(); court = s
        return "http://127.0.0.1:${s.address.port}"
    }

    private fun verifies(pubB64: String, text: String, sigB64: String) = Signature.getInstance("SHA256withECDSA").run {
        initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(pubB64, Base64.DEFAULT))))
        update(text.toByteArray()); verify(Base64.decode(sigB64, Base64.DEFAULT))
    }

    // The node's hello binds the device key the way HiveNodeService does, and the binding checks
    // out against the published key; the fingerprint is the SHA-256 of that key.
    @Test fun deviceKeyBindingVerifiesWithPublishedKey() {
        val pub = DeviceKey.publicKeyB64()
        // The expected fingerprint is lowercase hex SHA-256 of the standard Base64 key. The next
        // line turns it into URL-safe unpadded form, so "ab+/cd==" becomes "ab-_cd". The assertion
        // shows fingerprint accepts that form and gives the same digest.
        val hex = MessageDigest.getInstance("SHA-256").digest(Base64.decode(pub, Base64.DEFAULT)).joinToString("") { "%02x".format(it) }
        val url = pub.replace('+', '-').replace('/', '_').trimEnd('=')
        assertEquals(hex, DeviceSignin.fingerprint(url))
        // The cast throws ClassCastException, failing the test, if makeBinding returns any outcome
        // other than Bound.
        val b = makeBinding(url, "bm9kZS1rZXk", DeviceKey::sign) as BindingOutcome.Bound
        assertTrue(verifyBinding(url, "bm9kZS1rZXk", b.binding.getString("bindingSig")))
    }

    @Test fun signedPostCarriesTheDeviceSignature() {
        var sent = ""
        val url = court(200, """{"accounts":[]}""") { sent = it }
        val pub = DeviceKey.publicKeyB64()
        // The signed text and the "ts" field carry the same 42, so the server side can rebuild the
        // text from the body alone.
        val text = DeviceSignin.authText("jin-accounts", DeviceSignin.fingerprint(pub), 42L)
        val (code, reply) = DeviceSignin.postTo("$url/v1/device/accounts",
            JSONObject().put("devicePub", pub).put("ts", 42L).put("sig", DeviceKey.sign(text)))
        assertEquals(200, code); assertTrue(reply.has("accounts"))
        val body = JSONObject(sent)
        assertTrue(verifies(body.getString("devicePub"), text, body.getString("sig")))
    }

    @Test fun malformedReplyReadsAsEmptyBodyAndPlainNote() {
        // A 502 whose body is HTML comes back as an empty JSONObject, length 0, rather than an
        // exception, and the note falls back to the bare status code.
        val (code, body) = DeviceSignin.postTo(court(502, "<html>Bad gateway</html>") + "/v1/device/attest", JSONObject())
        assertEquals(502, code); assertEquals(0, body.length())
        assertEquals("The court answered HTTP 502.", DeviceSignin.CourtReply.Answered(code, body).note())
    }

    @Test fun noKeyYet() {
        // Without a generated key, signing throws IllegalStateException, the attestation chain is
        // empty and there is no session key. SignoutSessionTask must still return without
        // throwing.
        assertTrue(runCatching { DeviceKey.sign("x") }.exceptionOrNull() is IllegalStateException)
        assertTrue(DeviceKey.attestationChainDer().isEmpty())
        assertNull(SessionKey.publicKeyB64())
        SignoutSessionTask.invoke() // nothing to revoke: no post, and the (missing) key is deleted
        assertNull(SessionKey.sign("x"))
    }

    @Test fun lockedKeyAsksForAuthentication() {
        val pub = DeviceKey.publicKeyB64().replace('+', '-').replace('/', '_').trimEnd('=')
        AndroidKeyStoreStub.userAuthenticated = false
        assertTrue(runCatching { DeviceKey.ensure() }.exceptionOrNull() is UserNotAuthenticatedException)
        assertEquals(BindingOutcome.AuthRequired, makeBinding(pub, "bm9kZS1rZXk", DeviceKey::sign))
    }

    @Test fun apiServesSavedCopyWhenCourtDoesNotAnswer() {
        val ctx = RuntimeEnvironment.getApplication()
        val path = "/v1/court/unanswered"
        File(ctx.cacheDir, "api").mkdirs()
        // The saved copy lives under cacheDir/api, named by the SHA-256 hex of the request path,
        // and holds "at" (saved time) and "body". Api.get returns that body with savedAt 1234 and
        // a non-empty error.
        File(ctx.cacheDir, "api/${Signed.sha256Hex(path)}.json")
            .writeText(JSONObject().put("at", 1234L).put("body", JSONObject().put("items", 1)).toString())
        val r = Api(ctx).get(path)
        assertEquals(1, r.json!!.getInt("items")); assertEquals(1234L, r.savedAt); assertTrue(!r.error.isNullOrEmpty())
        // With no saved file for this path, json and savedAt are both null, but the error is still
        // reported.
        val none = Api(ctx).get("/v1/court/unanswered-too")
        assertNull(none.json); assertNull(none.savedAt); assertTrue(!none.error.isNullOrEmpty())
    }
}
