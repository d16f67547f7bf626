/*
 * Tests CellQuarantine.migrateIfNeeded on cells.jsonl in the app's files directory: it relabels
 * web cells as web-quarantined, keeps the other lines, writes a backup of the original text and
 * marks the run done so that later calls leave the file alone.
 */
package holdings.metanet.jinbrowser

import android.content.Context
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CellQuarantineTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun migrationRelabelsWebCellsOnceAndKeepsServerCellsAndABackup() {
        // Only the first two cells are relabelled. The serverCellId cell and the server-sourced
        // cell stay as they are, the blank line is dropped and "not json" is kept verbatim.
        val lines = listOf(
            """{"kind":"web","claim":"a"}""",
            """{"kind":"WebScout","claim":"b"}""",
            """{"kind":"web","serverCellId":"s1","claim":"c"}""",
            """{"kind":"scrape","source":"server:x"}""",
            """{"kind":"brain","claim":"d"}""",
            "",
            "not json",
        )
        val src = File(ctx.filesDir, "cells.jsonl").apply { writeText(lines.joinToString("\n")) }
        val original = src.readText()

        // The returned count is the number of cells relabelled, here 2.
        assertEquals(2, CellQuarantine.migrateIfNeeded(ctx))

        val out = src.readLines()
        assertEquals(listOf("web-quarantined", "web-quarantined"),
            out.take(2).map { JSONObject(it).getString("kind") })
        assertEquals(lines.subList(2, 5) + "not json", out.drop(2))
        assertEquals(original, File(ctx.filesDir, "cells.jsonl.bak-pre-0.16.7").readText())
        assertEquals(2, CellQuarantine.quarantinedCount(ctx))

        // After a web cell is written again, the second call returns the same 2 and leaves the
        // file untouched, because the run is already marked done.
        src.writeText(lines[0])
        assertEquals(2, CellQuarantine.migrateIfNeeded(ctx))
        assertEquals(lines[0], src.readText())
    }

    @Test
    fun aCellsFileTwoLevelsDownIsNotMigratedButTheRunIsMarkedDone() {
        // The file sits two directories below filesDir. It keeps its web kind, yet isDone still
        // becomes true.
        val deep = File(ctx.filesDir, "a/b/cells.jsonl").apply { parentFile!!.mkdirs(); writeText("""{"kind":"web"}""") }

        assertEquals(0, CellQuarantine.migrateIfNeeded(ctx))

        assertTrue(CellQuarantine.isDone(ctx))
        assertEquals("""{"kind":"web"}""", deep.readText())
    }
}
