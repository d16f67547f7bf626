/*
 * Returns the current wall-clock time in milliseconds, as a function that install waits can take.
 */
package holdings.metanet.jinbrowser

internal object InstallClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
