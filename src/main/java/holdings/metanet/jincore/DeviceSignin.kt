package holdings.metanet.jincore

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Posts to the court's device API and reads its answers, plus the texts a device key signs.
 * Callers put their own signature in the body. Transport never throws: no answer is status 0
 * with {"error": "no answer: ..."}, or CourtReply.Silent.
 */
object DeviceSignin {
    sealed class CourtReply {
        /** One sentence for the user. */
        abstract fun note(): String

        data class Answered(val code: Int, val body: JSONObject) : CourtReply() {
            override fun note(): String = listOf("spoken", "error", "message").map { body.optString(it).trim() }
                .firstOrNull { it.isNotEmpty() } ?: "The court answered HTTP $code."
        }

        data class Silent(val reason: String) : CourtReply() {
            override fun note(): String = "The court didn't answer. Try again."
        }
    }

    /** Lowercase hex SHA-256 of the public key's bytes (Base64, standard or URL alphabet, padded or not). */
    fun fingerprint(pubB64: String): String =
        Signed.hex(Base64.decode(pubB64.trim().replace('-', '+').replace('_', '/'), Base64.DEFAULT))

    /** The fingerprint of a session key, or null when it doesn't decode. */
    fun sessionKeyHex(pubB64: String): String? = try { fingerprint(pubB64) } catch (_: IllegalArgumentException) { null }

    fun authText(purpose: String, fp: String, ts: Long): String = "$purpose\n$fp\n$ts"

    fun attestText(fp: String, ts: Long): String = authText("jin-attest", fp, ts)

    fun bindTicketText(deviceId: String, ts: Long): String = authText("jin-bind-ticket", deviceId, ts)

    fun attestV2Text(claimId: String, challengeB64: String): String = "jin-claim-attest v2\n$claimId\n$challengeB64"

    fun sessionRevokeText(fp: String, ts: Long): String = authText("jin-session-revoke", fp, ts)

    /** Known paymails in batches of 200: the first replaces the court's list, the rest append.
     *  No paymails gives one empty "replace", which clears the list. */
    fun candidateBatches(known: List<String>): List<Pair<String, List<String>>> =
        if (known.isEmpty()) listOf("replace" to emptyList())
        else known.chunked(200).mapIndexed { i, b -> (if (i == 0) "replace" else "append") to b }

    /** POST JSON to an absolute URL. A body that isn't a JSON object reads as {}. */
    fun postTo(url: String, body: JSONObject): Pair<Int, JSONObject> = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 8000; readTimeout = 15000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            val text = (if (code >= 400) conn.errorStream else conn.inputStream)?.bufferedReader()?.use { it.readText() }
            code to (try { JSONObject(text.orEmpty()) } catch (_: JSONException) { JSONObject() })
        } finally { conn.disconnect() }
    } catch (e: Exception) {
        0 to JSONObject().put("error", "no answer: ${e.message ?: e.javaClass.simpleName}")
    }

    fun post(path: String, body: JSONObject): Pair<Int, JSONObject> = postTo("${Api.COURT}/v1/device/$path", body)

    fun postSigned(path: String, body: JSONObject): CourtReply {
        val (code, json) = post(path, body)
        return if (code == 0) CourtReply.Silent(json.optString("error")) else CourtReply.Answered(code, json)
    }
}
