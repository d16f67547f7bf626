/*
 * Blocks the calling thread for the given number of milliseconds; install waits take it as their
 * sleep.
 */
package holdings.metanet.jinbrowser

internal object InstallSleep : (Long) -> Unit {
    override fun invoke(ms: Long) {
        Thread.sleep(ms)
    }
}
