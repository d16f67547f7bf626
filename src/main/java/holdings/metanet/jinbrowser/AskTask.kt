package holdings.metanet.jinbrowser

import java.io.File

/** Runs an ask, then stores the answer at its log index on the UI thread. */
internal class AskTask(private val q: String, private val activity: MainActivity, private val i: Int) :
    () -> Unit {
    override fun invoke() {
        val ans = AskClient.ask(q, localCells = File(activity.filesDir, "cells.jsonl"))
        activity.ui.post {
            // The write is skipped unless entry i is still this question waiting for its answer
            // (the log may have been cleared, or refilled, while the ask ran).
            if (activity.askLog.getOrNull(i) == (q to null)) { activity.askLog[i] = q to ans; activity.saveAskLog() }
            if (activity.route == "ask") activity.rerender()                       // repaints only if still on Ask
        }
    }
}
