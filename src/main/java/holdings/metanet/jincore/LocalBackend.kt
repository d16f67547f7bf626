package holdings.metanet.jincore

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/** Jin Code's backend on this phone, if it is running. */
object LocalBackend {
    /** The port Jin Code serves on. */
    private const val PORT = 8787
    @Volatile private var last: Pair<Long, Int?> = 0L to null

    /** The port when something listens there, else null. Safe on the UI thread: the probe runs on
     *  its own thread for at most 300 ms, and the answer is kept for 30 s. */
    fun probeLocal(): Int? {
        last.let { (at, port) -> if (System.currentTimeMillis() - at < 30_000) return port }
        val probe = FutureTask {
            Socket().use { it.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 250) }
            PORT
        }
        Thread(probe).start()
        val port = try { probe.get(300, TimeUnit.MILLISECONDS) } catch (_: Exception) { null }
        last = System.currentTimeMillis() to port
        return port
    }
}
