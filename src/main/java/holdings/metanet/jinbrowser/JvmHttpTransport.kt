/*
 * Sends a JSON string as an HTTP POST over HttpURLConnection and returns the status code paired
 * with the response text.
 */
package holdings.metanet.jinbrowser

import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * A plain-JVM [HttpTransport] backed by `java.net.HttpURLConnection` — no Android APIs.
 */
class JvmHttpTransport(
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 60_000,
) : HttpTransport {

    override fun post(url: String, json: String): Pair<Int, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            // Closing the writer flushes and closes the request body before the status code is
            // read.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(json) }
            val code = conn.responseCode
            // For 4xx and 5xx codes, HttpURLConnection's inputStream throws, so the body is read
            // from errorStream instead.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // errorStream can be null when the server sent no body, and the body then becomes an
            // empty string.
            val body = stream?.let { InputStreamReader(it, Charsets.UTF_8).buffered().readText() } ?: ""
            return code to body
        } finally {
            // The connection is released even when writing or reading throws; those exceptions
            // reach the caller.
            conn.disconnect()
        }
    }
}
