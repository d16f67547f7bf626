package holdings.metanet.jinbrowser

import java.io.File

/** Runs an ask, then stores the answer at its log index on the UI thread. */
internal class AskTask(private val q: String, private val x: MainActivity, private val i: Int) :
    () -> Unit {
    override fun invoke() {
        val ans = AskClient.ask(q, localCells = File(x.filesDir, "cells.jsonl"))
        x.ui.post {
            // The write is skipped unless entry i is still this question waiting for its answer
            // (the log may have been cleared, or refilled, while the ask ran).
            if (x.askLog.getOrNull(i) == (q to null)) { x.askLog[i] = q to ans; x.saveAskLog() }
            if (x.route == "ask") x.rerender()                       // repaints only if still on Ask
        }
    }
}
