package holdings.metanet.jinbrowser

import java.io.File

/** Runs an ask, then stores the answer at its log index on the UI thread. */
internal class AskTask(private val q: String, private val x: MainActivity, private val i: Int) :
    () -> Unit {
    override fun invoke() {
        val ans = AskClient.ask(q, localCells = File(x.filesDir, "cells.jsonl"))
        x.ui.post {
            // The bounds check skips the write if the log shrank while the ask ran.
            if (i < x.askLog.size) { x.askLog[i] = q to ans; x.saveAskLog() }
            if (x.route == "ask") x.rerender()                       // repaints only if still on Ask
        }
    }
}
