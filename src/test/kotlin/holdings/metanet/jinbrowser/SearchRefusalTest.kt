/*
 * Checks the search guard: SearchLogic.step sorts input into empty, searchable or refused,
 * SearchRefusal.refused judges a single query, and parse filters the hits in search results.
 * assertRefused passes each query as the assertion message, so a failure names the query.
 */
package holdings.metanet.jinbrowser

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchRefusalTest {

    /**
     * Twelve words from the BIP39 word list, enough to form a phrase.
     */
    private val seed = "abandon ability able about above absent absorb abstract absurd abuse access accident"

    private fun assertRefused(refused: Boolean, vararg queries: String) {
        for (q in queries) assertEquals(q, refused, SearchRefusal.refused(q))
    }

    @Test
    fun stepRefusesASeedPhraseAndSearchesOrdinaryText() {
        // Whitespace-only input is EMPTY, not a search.
        assertEquals(SearchLogic.Step.EMPTY, SearchLogic.step("   "))
        assertEquals(SearchLogic.Step.SEARCH, SearchLogic.step("how do solar panels work"))
        assertEquals(SearchLogic.Step.REFUSED, SearchLogic.step(seed))
    }

    @Test
    fun twelveBip39WordsAreRefusedInAnyWrittenForm() {
        // Refusal has to survive four-letter prefixes, removed spaces, letters spaced one by one,
        // and a zero-width character combined with uppercase.
        assertRefused(true,
            seed,
            seed.split(" ").joinToString("") { it.take(4) + " " },
            seed.replace(" ", ""),
            seed.replace(" ", "").toCharArray().joinToString(" "),
            seed.replace("absent", "absent\u200b").uppercase(),
        )
        // a short word breaks the run, and eleven words are not a phrase
        assertRefused(false, seed.replace("absent", "absent an"), seed.substringBeforeLast(" "))
    }

    @Test
    fun protectedHandlesKeysAndSecretPhrasingsAreRefused() {
        // Refused inputs include lookalike and dotted spellings of one handle, an address written
        // whole and split into groups, a long lowercase hex string, phrasings that name key
        // material, and a query longer than 4000 characters.
        assertRefused(true,
            "J\u00f6rdan", "j0rd4n news", "\u0458ordan chain", "j.o.r.d.a.n",
            "1BoatSLRHtKNngkdXEeobR76b53LETtpyT",
            "send to 1Boat SLRH tKNn gkdX Eeob R76b 53LE TtpyT",
            "BC1QAR0SRRR7XFKVY5L643LYDNW9RE59GTZZWF5MDQ",
            "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855",
            "my xpub please", "export WIF", "lost my seed-phrase", "private key backup",
            "a".repeat(4001),
        )
        // Near misses such as wifi and public keys must still search normally.
        assertRefused(false, "how do solar panels work", "wifi settings", "public keys explained",
            "3 great recipes for summer dinner party")
    }

    @Test
    fun parseDropsRefusedAndUnsafeHits() {
        // The app hit is kept, the hit with the seed phrase in its summary is dropped, the
        // plain-http hit is dropped, and the https hit is kept even though its route contains a
        // path.
        val results = JSONArray()
            .put(JSONObject().put("kind", "app").put("title", "Capsa").put("route", "capsa"))
            .put(JSONObject().put("kind", "web").put("title", "Backup").put("summary", seed))
            .put(JSONObject().put("kind", "web").put("title", "Plain").put("url", "http://plain.example"))
            .put(JSONObject().put("kind", "web").put("title", "Docs").put("url", "https://docs.example").put("route", "../x"))

        val hits = SearchLogic.parse(JSONObject().put("results", results))

        assertEquals(listOf("Capsa", "Docs"), hits.map { it.title })
        assertEquals("capsa", SearchLogic.target(hits[0]))
        // For the kept web hit, target uses the url and not the bad route.
        assertEquals("https://docs.example", SearchLogic.target(hits[1]))
        // A null response parses to no hits.
        assertTrue(SearchLogic.parse(null).isEmpty())
    }
}
