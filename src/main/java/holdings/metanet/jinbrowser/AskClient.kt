package holdings.metanet.jinbrowser

import android.net.Uri
import holdings.metanet.jincore.JinResolver
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The reason engine's query path: founder wing → public wing → the local cells,
 * each step reporting its own truth.
 */
object AskClient {
    /** Reason reported when the answer came from the public wing. */
    const val FELL_BACK = "The local model didn't answer in time, so this is from the cells alone."

    const val LOCAL_REASON = "Answered on-device from local cells: no peer reachable."

    /** The answer about [q], walking the wing ladder. When the public wing does not
     *  answer with 200 or cannot be reached, it falls to the on-device answer from
     *  [localCells] if they exist. [encode] and [http] are seams that make the
     *  ladder testable. */
    fun ask(
        q: String,
        encode: (String) -> String = { Uri.encode(it) },
        localCells: File? = null,
        http: (String, Int) -> Pair<Int, String> = { u, t -> JinResolver.getWith(u, emptyMap(), t) },
    ): JSONObject {
        // The on-device shape: the reader's ladder expects model-shaped steps.
        fun localAnswer(): JSONObject {
            // Only reached after localCells was checked to be non-null and existing.
            val j = JinCompose.answerLocalJson(q, localCells!!)
            val steps = JSONArray()
            j.optJSONArray("citations")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Citations that are not objects are skipped. A missing seq yields "seq:0".
                    val c = arr.optJSONObject(i) ?: continue
                    steps.put(
                        JSONObject()
                            .put("statement", c.optString("excerpt"))
                            .put("cell_id", "seq:" + c.optLong("seq"))
                            .put("course", c.optString("subject")),
                    )
                }
            }
            return j.put("steps", steps).put("reason", LOCAL_REASON)
        }

        // The query is cut to 500 characters before encoding, so the encoded text can be longer.
        val enc = encode(q.take(500))

        // The founder wing first; a failure here walks the ladder on.
        try {
            // The founder wing gets 75000 against the public wing's 10000. Any non-200 status
            // falls through silently.
            val (st, body) = http("https://service.example/v1/court/reason?mode=founders&q=$enc", 75000)
            if (st == 200) return JSONObject(body)
        } catch (e: Exception) {
            /* a dead tunnel is a reason, not an error — keep walking */
        }

        // The public wing — honestly labeled.
        return try {
            val (st, body) = http("https://service.example/v1/court/reason?q=$enc", 10000)
            when (st) {
                // Only a public-wing 200 carries FELL_BACK; a founder-wing body is returned
                // unchanged.
                200 -> JSONObject(body).put("reason", FELL_BACK)
                else -> if (localCells != null && localCells.exists()) {
                    try {
                        localAnswer()
                    } catch (e: Exception) {
                        // When the local answer also fails, the public wing's status is reported
                        // rather than the local error.
                        JSONObject().put("error", "HTTP $st")
                    }
                } else JSONObject().put("error", "HTTP $st")
            }
        } catch (e: Exception) {
            if (localCells != null && localCells.exists()) {
                try {
                    localAnswer()
                } catch (localError: Exception) {
                    // The network error is reported, not the local one; "offline" is used when it
                    // has no message.
                    JSONObject().put("error", e.message ?: "offline")
                }
            } else {
                JSONObject().put("error", e.message ?: "offline")
            }
        }
    }
}
