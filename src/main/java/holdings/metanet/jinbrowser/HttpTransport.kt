package holdings.metanet.jinbrowser

import java.io.IOException

/**
 * POST `json` to `url`; returns the response code paired with the body.
 */
fun interface HttpTransport {
    /**
     * Transport failure surfaces as IOException; otherwise the status code returns alongside the
     * body.
     */
    @Throws(IOException::class)
    fun post(url: String, json: String): Pair<Int, String>
}
