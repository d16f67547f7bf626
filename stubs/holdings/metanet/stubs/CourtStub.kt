// Stands in for the court: the HTTPS service the app reaches at https://api.example, court.example,
// service.example, claims.example, school.example, downloads.example, releases.example, names.example,
// court.sample.example and app.example. One loopback server on 127.0.0.1:443 answers for all of them;
// the run points those names here (-Djdk.net.hosts.file=stubs/hosts) and trusts its certificate
// (-Djavax.net.ssl.trustStore=<target>/court/court.p12, made by tools/court-cert.sh). Records it
// only serves come from stubs/court-seed.json; the rest is kept in memory while it runs (CourtState).
//
// Paths the app leaves unnamed; MainActivity's LoadTask screens use exactly these (GET, JSON):
//   court            /v1/court/seats                  {seats[]}
//                    /v1/court/board                  {board{active[],recentDone[]}}
//   layers           /v1/court/layers                 {teams[]}
//   nodes            /v1/court/nodes                  {nodes{counts,state,detail,checkedAt}}
//                    /v1/court/nodes/fleet            {counts, detailAcl{rule}}
//                    /v1/court/nodes/factory          {factory{event,reason,phase}, intake{...}}
//   social?square    /v1/social/square                {posts[]} newest first; ?limit=1..100 (50)
//   social?rooms     /v1/social/rooms                 {rooms[]}
//   social?threads   /v1/social/threads               {threads[]} (each also names its `seats[]`)
//   social?profiles  /v1/social/profiles              {profiles[]}
//   social/thread/X  /v1/social/thread?id=<Uri.encode(X)>   {messages[]} (X = threadId or room:<courseId>)
//   school/exams     /v1/court/academy/courses, /v1/court/academy/academies
//   school/course/X  /v1/court/academy/courses?id=<Uri.encode(X)>
package holdings.metanet.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object CourtStub {
    @Volatile private var server: HttpsServer? = null
    @Volatile private var elsewhere = false
    lateinit var state: CourtState
        private set

    /**
     * Starts the server once per JVM and returns it. Robolectric loads this class again in each
     * sandbox, so the server lives in the outermost class loader that can load it: a sandbox's
     * copy only starts that one (its [state] then stays unset).
     */
    @Synchronized
    fun start(): CourtStub {
        if (server != null || elsewhere) return this
        val home = generateSequence(javaClass.classLoader) { it.parent }
            .takeWhile { runCatching { it.loadClass(javaClass.name); it.loadClass("org.json.JSONObject") }.isSuccess }
            .last()
        if (home !== javaClass.classLoader) {
            val other = home.loadClass(javaClass.name)
            other.getMethod("start").invoke(other.getField("INSTANCE").get(null))
            elsewhere = true
            return this
        }
        val store = File(System.getProperty("javax.net.ssl.trustStore") ?: error("no -Djavax.net.ssl.trustStore"))
        val pw = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, pw) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }.keyManagers, null, null)
        }
        state = CourtState(JSONObject(File(stubsDir, "court-seed.json").readText()), File(stubsDir, "downloads"))
        // Another JVM's stand-in may hold the port (tests of parallel builds): wait for it, up to 3 min.
        val at = InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 443)
        var s: HttpsServer? = null
        val until = System.currentTimeMillis() + 180_000
        while (s == null) {
            try { s = HttpsServer.create(at, 0) } catch (e: BindException) {
                if (System.currentTimeMillis() > until) throw e
                Thread.sleep(250)
            }
        }
        s.httpsConfigurator = HttpsConfigurator(tls)
        s.createContext("/") { serve(it) }
        s.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r, "court-stub").apply { isDaemon = true } }
        s.start()
        server = s
        return this
    }

    private fun serve(x: HttpExchange) = x.use {
        val q = (x.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") } +
            listOfNotNull(x.requestHeaders.getFirst("x-jin-learner")?.let { "x-jin-learner" to it }, // the academy's learner token
                x.requestHeaders.getFirst("Host")?.let { "host" to it.substringBefore(':') })
        val path = x.requestURI.path
        if (x.requestMethod == "GET" && path.startsWith("/downloads/")) {
            val f = state.file(path)
            if (f == null) x.sendResponseHeaders(404, -1) else {
                x.responseHeaders.add("Content-Type", "application/octet-stream")
                x.sendResponseHeaders(200, f.length())
                f.inputStream().use { i ->
                    x.responseBody.write(i.readNBytes(64 shl 10)); x.responseBody.flush()
                    // A test acting on a download in flight holds the rest of that file while -Dcourt.hold names its path.
                    while (System.getProperty("court.hold") == path) Thread.sleep(5)
                    i.copyTo(x.responseBody)
                }
            }
            return@use
        }
        val body = x.requestBody.readBytes().toString(Charsets.UTF_8)
        val (code, json) = try {
            state.answer(x.requestMethod, path, q, if (x.requestMethod == "POST") JSONObject(body.ifBlank { "{}" }) else null)
        } catch (r: Refused) {
            r.status to JSONObject().put("error", r.message).put("code", r.code)
        } catch (e: org.json.JSONException) {
            400 to JSONObject().put("error", "Not JSON: ${e.message}").put("code", "BAD_JSON")
        }
        val html = json.optString("text/html", null)   // a desk's web page: {"text/html": "<html>…"}
            // A test puts a proxy's error page in place of the court's reply while -Dcourt.proxy names the path.
            ?: "<html><body>Bad gateway</body></html>".takeIf { System.getProperty("court.proxy") == path }
        val out = (html ?: json.toString()).toByteArray()
        x.responseHeaders.add("Content-Type", if (html != null) "text/html; charset=utf-8" else "application/json; charset=utf-8")
        x.sendResponseHeaders(code, out.size.toLong())
        x.responseBody.write(out)
    }
}

/** A request the court turns down: HTTP [status], the reply's `code` and `error`. */
class Refused(val status: Int, val code: String, msg: String) : Exception(msg)

/** stubs/, found from the run's hosts file (-Djdk.net.hosts.file=stubs/hosts): the seeds and the release files. */
internal val stubsDir get() = File(System.getProperty("jdk.net.hosts.file") ?: error("no -Djdk.net.hosts.file")).parentFile
