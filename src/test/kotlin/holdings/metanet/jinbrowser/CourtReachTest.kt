package holdings.metanet.jinbrowser

import holdings.metanet.stubs.CourtStub
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The court's hosts resolve to the loopback stand-in and its certificate is trusted. */
@RunWith(RobolectricTestRunner::class)
class CourtReachTest {
    @Test
    fun courtAnswersOverHttps() {
        CourtStub.start()
        val c = URL("https://api.example/v1/court/seats").openConnection() as HttpURLConnection
        assertEquals(200, c.responseCode)
    }
}
