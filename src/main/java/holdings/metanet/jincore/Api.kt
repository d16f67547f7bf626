package holdings.metanet.jincore

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the court by path. Every good answer is kept under cacheDir/api so screens open offline;
 * when the court doesn't answer, the kept copy is served with the time it was saved. Never throws:
 * a failure is a Reply with the error text.
 */
class Api(ctx: Context) {
    /** savedAt is set only when json is the offline copy. */
    data class Reply(val json: JSONObject?, val savedAt: Long?, val error: String?)

    private val dir = File(ctx.cacheDir, "api")

    fun get(path: String): Reply {
        val copy = File(dir, Signed.sha256Hex(path) + ".json")
        val error = try {
            val conn = (URL(COURT + path).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 15000
                setRequestProperty("Accept", "application/json")
            }
            try {
                val code = conn.responseCode
                if (code !in 200..299) "HTTP $code" else {
                    val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                    save(copy, JSONObject().put("at", System.currentTimeMillis()).put("body", json))
                    return Reply(json, null, null)
                }
            } finally { conn.disconnect() }
        } catch (_: JSONException) { "The court's answer isn't JSON."
        } catch (e: Exception) { e.message ?: "offline" }
        val saved = try { JSONObject(copy.readText()) } catch (_: Exception) { null }
        val body = saved?.optJSONObject("body") ?: return Reply(null, null, error)
        return Reply(body, saved.optLong("at"), error)
    }

    // Written to a temp file and renamed, so a reader on another thread never sees half a copy.
    private fun save(file: File, entry: JSONObject) {
        try {
            dir.mkdirs()
            val tmp = File.createTempFile("api", ".tmp", dir)
            tmp.writeText(entry.toString())
            if (!tmp.renameTo(file)) tmp.delete()
        } catch (_: Exception) { }
    }

    companion object {
        /** The court's origin, for every jincore call to the court. */
        internal const val COURT = "https://api.example"
        private val WORD_BREAK = Regex("[-_.:\\s]+")

        /** A display name for a seat, state or route code, worked out offline: "jin-scribe" is "Jin Scribe". */
        fun seatName(code: String): String = code.split(WORD_BREAK).filter { it.isNotEmpty() }
            .joinToString(" ") { w -> w.replaceFirstChar { it.titlecase(Locale.ROOT) } }
    }
}
